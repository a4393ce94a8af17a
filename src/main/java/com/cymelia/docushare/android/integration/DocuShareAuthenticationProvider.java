/*
 * Extends the OpenCMIS standard authentication provider so that it moves from basic authentication
 * to a server session cookie. Response headers capture a Set-Cookie-DS value, and later requests
 * send it as Cookie-DS in place of the Authorization header. A 419 status drops the cookie, so the
 * next request goes back to sending Authorization. The cookie field is the state shared between
 * the request and response callbacks of one provider instance.
 */
package com.cymelia.docushare.android.integration;

import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.cymelia.docushare.android.helpers.I18NHelper;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.bindings.spi.BindingSession;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;

public class DocuShareAuthenticationProvider extends StandardAuthenticationProvider {

	private static final long serialVersionUID = 6123720010244254297L;

	final private static String LOG_TAG = DocuShareAuthenticationProvider.class.getSimpleName();
	
	final private static boolean LOG_HEADERS = false;

	private List<String> cookie;

	/**
	 * The session value is the user-agent string that SessionHelper stores under the same custom
	 * key; String.valueOf turns a missing entry into the text null.
	 */
	@Override
	public void setSession(BindingSession session) {
		super.setSession(session);

		// Set the "User-Agent" header
		getFixedHeaders().put("User-Agent",
				ImmutableList.of(String.valueOf(session.get("com.cymelia.docushare.android.user_agent"))));
	}

	@Override
	public Map<String, List<String>> getHTTPHeaders(String url) {
		final Map<String, List<String>> httpHeaders = super.getHTTPHeaders(url);

		// The basic Authorization header is removed only once a session cookie is held; without
		// one, the parent's headers go out unchanged apart from the I18NHelper step below.
		if (cookie != null) {
			httpHeaders.remove("Authorization");
			httpHeaders.put("Cookie-DS", cookie);
		}
		
		I18NHelper.configurateHttpHeaders(httpHeaders);
		
		log("getHTTPHeaders: url = " + url);
		return httpHeaders;
	}

	@Override
	public void putResponseHeaders(String url, int statusCode, Map<String, List<String>> headers) {
		// 419: the session cookie has expired
		if (statusCode == 419) { 
			cookie = null;
		} else {
			// The cookie header is removed before the parent sees the headers, and a response
			// without it keeps the current cookie.
			List<String> responseCookie = headers.remove("Set-Cookie-DS");
			if (responseCookie != null) {
				cookie = responseCookie;
			}	
		}

		log("putResponseHeaders: statusCode = " + statusCode);
		super.putResponseHeaders(url, statusCode, headers);
	}

	private void log(String text) {
		Log.d(LOG_TAG, text);
	}

	private void logHeaders(String keyWord, Map<String, List<String>> headers) {

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			sb.append("\n").append(entry.getKey()).append(": ").append(Joiner.on(", ").join(entry.getValue()));
		}
		Log.d(LOG_TAG, keyWord + sb);
	}
}
