/*
 * Collects the request headers for an HTTPMessage and turns them into a name-to-value map for the
 * connection. Accept and APIContext are always set; User-Agent and Content-Type are added only
 * through the setters, which return this for chaining.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;

import java.util.HashMap;

class HTTPHeader {
    private String acceptValue;
    private String apiContextValue;
    private String userAgentValue;
    private String contentTypeValue;

    HTTPHeader() {
        acceptValue = "application/json";
        // DEV in debug builds and PROD otherwise, fixed when the header is constructed.
        apiContextValue = Configuration.isApplicationInDebug() ? "DEV" : "PROD";
        userAgentValue = null;
        contentTypeValue = null;
    }

    HTTPHeader setUserAgent() {
        userAgentValue = "Android";
        return this;
    }

    HTTPHeader setContentType(String contentTypeValue) {
        this.contentTypeValue = contentTypeValue;
        return this;
    }

    /**
     * Builds a new map on each call and skips empty values. For example, a release build with
     * setUserAgent() yields Accept=application/json, APIContext=PROD and User-Agent=Android.
     */
    protected HashMap<String, String> get() {
        HashMap<String, String> headers = new HashMap<>();

        if (!acceptValue.isEmpty()) {
            headers.put("Accept", acceptValue);
        }

        if (!apiContextValue.isEmpty()) {
            headers.put("APIContext", apiContextValue);
        }

        if (userAgentValue != null && !userAgentValue.isEmpty()) {
            headers.put("User-Agent", userAgentValue);
        }

        if (contentTypeValue != null && !contentTypeValue.isEmpty()) {
            headers.put("Content-Type", contentTypeValue);
        }

        return headers;
    }
}
