package com.dorbevex.android.internal.network;

import org.json.JSONObject;

/**
 * A server reply. The base form, status -1 and no content, stands for a connection failure;
 * JSON and File carry the status code and the parsed body or the downloaded file.
 */
public class HTTPResponse {

    private final int statusCode;
    private final Object response;

    HTTPResponse() {
        this(-1, null);
    }

    private HTTPResponse(int statusCode, Object response) {
        this.statusCode = statusCode;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Object getResponse() {
        return response;
    }

    /**
     * The response is null for 304 and error codes, whose bodies are not read.
     */
    public static class JSON extends HTTPResponse {
        JSON(int statusCode, JSONObject response) {
            super(statusCode, response);
        }
    }

    public static class File extends HTTPResponse {
        File(int statusCode, java.io.File file) {
            super(statusCode, file);
        }

        @Override
        public java.io.File getResponse() {
            return (java.io.File) super.getResponse();
        }
    }
}
