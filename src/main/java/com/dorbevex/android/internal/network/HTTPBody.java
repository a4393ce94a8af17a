package com.dorbevex.android.internal.network;

import org.json.JSONObject;

/**
 * A JSON request body, written out as its text.
 */
class HTTPBody {

    private final JSONObject content;

    HTTPBody(JSONObject content) {
        this.content = content;
    }

    JSONObject getContent() {
        return content;
    }
}
