package com.cymelia.docushare.android.helpers.network;

import java.util.List;

import org.apache.http.Header;

/**
 * A response's payload (body stream, text or status line) with its headers.
 */
public class ResponseResult<R> {

	public final R payload;
	public final List<Header> headers;

	public ResponseResult(R payload, List<Header> headers) {
		this.payload = payload;
		this.headers = headers;
	}
}
