/*
 * IOException carrying the status code and reason phrase of an HTTP response that was not
 * accepted.
 */
package com.cymelia.docushare.android.helpers.network;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.StatusLine;

public class BadHttpStatusException extends IOException {

	private final int statusCode;
	private final String reasonPhrase;
	
	public BadHttpStatusException(StatusLine statusLine) {
		statusCode = statusLine.getStatusCode();
		reasonPhrase = statusLine.getReasonPhrase();
	}
	
	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	@Override
	public String getMessage() {
		// Gives e.g. "Not Found, code 404", or just "code 404" when the phrase is null or empty.
		return (TextUtils.isEmpty(reasonPhrase) ? "" : reasonPhrase + ", ") + "code " + statusCode;
	}
}
