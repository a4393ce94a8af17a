/*
 * Holds the request that fetches the data wallet policy; the outer class itself is never
 * instantiated.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.UrlManager;

import java.net.MalformedURLException;
import java.net.URL;

class HTTPDataWallet {

    private HTTPDataWallet() { }

    static class RetrievePolicy extends HTTPMessage {
        RetrievePolicy(String policyVersion) {
            // A GET with a User-Agent header. if_modified_since_version passes the version the
            // caller already has, and HTTPRequest.request turns a 304 answer into a response with
            // no JSON.
            super(HTTPMethod.GET, createUrl(policyVersion), new HTTPHeader().setUserAgent(), null);
        }

        private static URL createUrl(String policyVersion) {
            URL url = null;
            try {
                url = new URL(UrlManager.getInstance().getDataWalletPolicyUrl() +
                "?FAID=" + Configuration.getDorbeVexId() +
                "&bundleId=" + Configuration.getBundleId() +
                "&if_modified_since_version=" + policyVersion);
            } catch (MalformedURLException e) {
                // On failure the stack trace is only printed and the URL stays null.
                e.printStackTrace();
            }
            return url;
        }
    }

}
