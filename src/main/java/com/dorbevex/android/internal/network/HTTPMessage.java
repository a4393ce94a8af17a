/*
 * Subclasses pick the method, URL, header and body in their constructors. HTTPRequest then calls
 * createRequest to get a configured HttpURLConnection, with POST bodies already written, and reads
 * the answer from it. toString gives the URL plus any POST body for logging.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is the base class for every network data sent by the SDK
 * This class has attributes for representing an HTTP request / response.
 * It also contains a create request method to generate an HttpURLConnection
 */

class HTTPMessage {

    private HTTPMethod method;
    private URL url;
    private HTTPHeader header;
    private HTTPBody body;

    /**
     * Uses a default HTTPHeader, which holds only Accept and APIContext.
     */
    HTTPMessage(HTTPMethod method, URL url, HTTPBody body) {
        this.method = method;
        this.url = url;
        this.header = new HTTPHeader();
        this.body = body;
    }

    HTTPMessage(HTTPMethod method, URL url, HTTPHeader header, HTTPBody body) {
        this.method = method;
        this.url = url;
        this.header = header;
        this.body = body;
    }

    protected HTTPMethod getMethod() { return this.method; }

    protected URL getUrl() { return this.url; }

    protected HTTPHeader getHeader() { return this.header; }

    protected HTTPBody getBody() { return this.body; }

    /**
     * Returns null only when opening the connection fails; a later failure is logged and the
     * connection is returned as far as it was set up. For POST the body must be non-null, because
     * its content is written here.
     */
    protected HttpURLConnection createRequest() {
        final String TAG = "ContentValues";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) this.url.openConnection();
            // The configured request timeout applies to both connecting and reading.
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            connection.setReadTimeout(Configuration.getRequestTimeout());
            connection.setRequestMethod(method.toString());

            // set headers
            HashMap<String, String> headerContent = header.get();
            for (Map.Entry<String, String> entry : headerContent.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // write body
            if (this.method.equals(HTTPMethod.POST)) {
                // setDoOutput must come before getOutputStream. Getting the stream also opens the
                // connection, so a POST is connected here while a GET waits for connect() in
                // HTTPRequest.request.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // The JSON text is written as bytes in the platform default charset.
                out.write(this.body.getContent().toString().getBytes());
                out.flush();
            }

        } catch ( IOException ioex ) {
            // A ProtocolException comes from a step such as setRequestMethod rejecting the method
            // name.
            if (ioex instanceof ProtocolException)
                Ln.e(TAG, "Invalid HTTP protocol ");
            else
                Ln.e(TAG, "Cannot open connection", ioex);
        }

        return connection;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(this.url);
        // For POST the body JSON is appended right after the URL, with no separator.
        if (method.equals(HTTPMethod.POST)) { result.append(this.body.getContent()); }
        return result.toString();
    }
}
