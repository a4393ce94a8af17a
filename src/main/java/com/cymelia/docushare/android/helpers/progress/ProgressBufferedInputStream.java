/*
 * Wraps an input stream so that each successful read reports how many bytes it delivered to a
 * subclass hook, which lets callers track transfer progress; end of stream (-1) reports nothing.
 */
package com.cymelia.docushare.android.helpers.progress;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

abstract public class ProgressBufferedInputStream extends BufferedInputStream {

	
	public ProgressBufferedInputStream(InputStream in) {
		super(in);
	}
	
	public ProgressBufferedInputStream(InputStream in, int size) {
		super(in, size);
	}
	
	@Override
	public int read() throws IOException {
		return handleProgress(super.read(), true);
	} 
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return handleProgress(super.read(buffer, offset, length), false);
	}

	/**
	 * A single-byte read returns the byte's value rather than a count, so it is mapped to 1; a
	 * bulk read's result is already the count.
	 */
	private int handleProgress(int readResult, boolean isSingleByte) {
		if (readResult != -1) {
			onProgress(isSingleByte ? 1 : readResult);
		}
		return readResult;
	}
	
	abstract protected void onProgress(int progress);
}
