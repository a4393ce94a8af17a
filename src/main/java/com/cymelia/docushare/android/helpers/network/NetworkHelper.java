/*
 * Static helpers for HTTP calls through one lazily built, shared Apache HttpClient, plus a
 * connectivity check. post and get go through execute, which applies the caller's headers, accepts
 * only status 200 and returns the open body stream with all response headers; any other status or
 * I/O error comes back as a failed NetworkResult rather than a thrown exception. postForString
 * reads that stream as UTF-8 and closes it, while postForStatus returns the status line for any
 * code and drains the body. Callers of post and get own the returned stream and must close it.
 */
package com.cymelia.docushare.android.helpers.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.helpers.IOHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class NetworkHelper {

	private static final String LOG_TAG = NetworkHelper.class.getName();
	// TODO: enable/disable
	private static final boolean LOG_ENABLED = true;

	private static final long MCC_TIMEOUT = 5000;
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 30000;

	/**
	 * Created on first use by getHttpClient and then reused by every request.
	 */
	private static HttpClient httpClient;

	public static StringEntity getHttpEntityForXml(String xml) {
		try {
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			entity.setContentType("text/xml; charset=UTF-8");
			return entity;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the platform, so this unchecked rethrow is not expected
			// to run.
			throw new RuntimeException(e);
		}
	}

	public static boolean isAnyNetworkConnected(Context context) {
		NetworkInfo networkInfo = getActiveNetworkInfo(context);
		// False when there is no active network as well as when one exists but is not connected.
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Gets the active network info
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		return getConnectivityManager(context).getActiveNetworkInfo();
	}

	/**
	 * Posts the entity and reads the response body as a UTF-8 string.
	 */
	public static NetworkResult<String, IOException> postForString(String url, HttpEntity entity) {

		return postForString(url, entity, null);
	}

	/**
	 * headers may be null. The response stream is closed in finally whether or not reading it
	 * succeeds; a failed post passes its error through unchanged.
	 */
	public static NetworkResult<String, IOException> postForString(String url, HttpEntity entity, List<Header> headers) {

		NetworkResult<InputStream, IOException> res = post(url, entity, headers);

		if (res.isSuccess) {
			InputStream responseStream = res.responseResult.payload;
			try {

				String stringResult = IOHelper.getStringFromStream(responseStream, HTTP.UTF_8);
				return new NetworkResult<String, IOException>(new ResponseResult<String>(stringResult,
						res.responseResult.headers));
			} catch (IOException e) {
				log("post: failed with reading response for " + url, e);
				return new NetworkResult<String, IOException>(e);
			} finally {
				IOHelper.safelyClose(responseStream);
			}
		} else {
			return new NetworkResult<String, IOException>(res.error);
		}
	}

	public static NetworkResult<InputStream, IOException> post(String url, HttpEntity entity) {

		return post(url, entity, null);
	}

	public static NetworkResult<InputStream, IOException> post(String url, HttpEntity entity, List<Header> headers) {
		log("post: for " + url);

		HttpPost request = new HttpPost(url);

		// A null entity sends the POST with no body.
		if (entity != null) {
			request.setEntity(entity);
		}

		try {
			ResponseResult<InputStream> res = execute(request, headers);
			log("post: got HTTP OK, going to process response..");

			return new NetworkResult<InputStream, IOException>(res);
		} catch (IOException e) {
			log("post: failed for " + url, e);
			return new NetworkResult<InputStream, IOException>(e);
		}
	}

	public static NetworkResult<InputStream, IOException> get(String url) {

		return get(url, null);
	}

	/**
	 * Same path as post but without a body; on success the caller must close
	 * responseResult.payload.
	 */
	public static NetworkResult<InputStream, IOException> get(String url, List<Header> headers) {
		log("get: for " + url);

		HttpGet request = new HttpGet(url);

		try {
			ResponseResult<InputStream> res = execute(request, headers);
			log("get: got HTTP OK, going to process response..");

			return new NetworkResult<InputStream, IOException>(res);
		} catch (IOException e) {
			log("get: failed for " + url, e);
			return new NetworkResult<InputStream, IOException>(e);
		}
	}

	/**
	 * Unlike post, any status code counts as success here, including 4xx and 5xx; headers must not
	 * be null because it is iterated directly.
	 */
	public static NetworkResult<StatusLine, IOException> postForStatus(String url, List<Header> headers,
			HttpEntity entity) {

		HttpPost httpPost = new HttpPost(url);
		if (entity != null) {
			httpPost.setEntity(entity);
		}
		for (Header header : headers) {
			httpPost.setHeader(header);
		}

		try {
			HttpResponse response = getHttpClient().execute(httpPost);

			List<Header> headerList = Lists.newArrayList();
			Header[] allHeaders = response.getAllHeaders();
			if (allHeaders != null) {
				Collections.addAll(headerList, allHeaders);
			}

			ResponseResult<StatusLine> res = new ResponseResult<StatusLine>(response.getStatusLine(), headerList);
			// The body is not read, so it is consumed here to give the connection back to the pool.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}

			return new NetworkResult<StatusLine, IOException>(res);
		} catch (IOException e) {
			log("post: failed for " + url, e);
			return new NetworkResult<StatusLine, IOException>(e);
		}
	}

	/**
	 * setHeader replaces any existing header of the same name. For a 200 the open entity stream is
	 * returned for the caller to read and close; otherwise the body is drained and
	 * BadHttpStatusException is thrown, which post and get turn into a failed result.
	 */
	private static ResponseResult<InputStream> execute(HttpUriRequest httpUriRequest, List<Header> headers)
			throws IOException {

		if (headers != null && !headers.isEmpty()) {
			for (Header header : headers) {
				httpUriRequest.setHeader(header);
			}
		}

		HttpResponse response = getHttpClient().execute(httpUriRequest);

		List<Header> headerList = Lists.newArrayList();
		Header[] allHeaders = response.getAllHeaders();
		if (allHeaders != null) {
			Collections.addAll(headerList, allHeaders);
		}

		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			InputStream stream = response.getEntity().getContent();
			return new ResponseResult<InputStream>(stream, headerList);
		} else {
			// The body of a failed request is not read; consuming it gives the connection back.
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			throw new BadHttpStatusException(statusLine);
		}
	}

	/**
	 * Gets the connectivity manager
	 */
	private static ConnectivityManager getConnectivityManager(Context context) {
		// context must not be null; the system service is looked up again on each call.
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * synchronized so two threads calling it first cannot build two clients; the client's
	 * thread-safe pooled connection manager lets concurrent requests share it.
	 */
	private static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient() {

				@Override
				protected ClientConnectionManager createClientConnectionManager() {
					// http and https are registered on their default ports, 80 and 443, with the
					// library's default socket factories.
					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
					HttpParams params = getParams();
					setTimeouts(params);
					return new ThreadSafeClientConnManager(params, registry);
				}
			};

		}

		return httpClient;
	}

	/**
	 * Sets all the timeouts to the desired values
	 */
	private static void setTimeouts(HttpParams params) {
		// 5 s to connect, 30 s of silence on a reading socket, and 5 s to wait for a free pooled
		// connection before failing.
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		params.setLongParameter(ConnManagerPNames.TIMEOUT, MCC_TIMEOUT);
	}

	private static void log(String s) {
		if (LOG_ENABLED) {
			Log.d(LOG_TAG, s);
		}
	}

	/**
	 * Errors go to the error log together with their stack trace.
	 */
	private static void log(String s, Throwable t) {
		if (LOG_ENABLED) {
			Log.e(LOG_TAG, s, t);
		}
	}
}
