/*
 * makeServiceCall opens a connection to the URL, sets the two headers given to the constructor and
 * sends a GET. It reads the body as UTF-8 only for a status in the 200 range. Any other status, or
 * an IOException, is logged and gives null. The stream and the connection are released in finally
 * on every path, the early return included.
 */
package com.cymelia.docushare.android.helpers;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends GET requests with a fixed Authorization and Content-Type header and returns the body.
 */
public class HttpHandlerHelper {

	private static final String TAG = HttpHandlerHelper.class.getSimpleName();

	private final String authorization;
	private final String contentType;

	public HttpHandlerHelper(String authorization, String contentType) {
		this.authorization = authorization;
		this.contentType = contentType;
	}

	/**
	 * @return the response body, or null when the request fails or the status is not 2xx.
	 */
	public String makeServiceCall(String requestUrl) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(requestUrl).openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", authorization);
			connection.setRequestProperty("Content-Type", contentType);

			// getResponseCode sends the request, so every header has to be set before this call.
			int status = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 302 / 100 = 3
			// returns null.
			if (status / 100 != 2) {
				Log.e(TAG, "makeServiceCall: HTTP " + status + " for " + requestUrl);
				return null;
			}

			in = connection.getInputStream();
			// The whole body is read into memory as UTF-8, whatever charset the response declares.
			return CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "makeServiceCall: " + requestUrl, e);
			return null;
		} finally {
			// in is still null when the status check or an earlier step fails, and closeQuietly
			// accepts null.
			Closeables.closeQuietly(in);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
