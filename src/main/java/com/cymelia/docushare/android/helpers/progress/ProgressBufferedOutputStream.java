/*
 * Wraps an output stream so that each write reports its byte count to a subclass hook. The count
 * is of bytes accepted into the buffer, not bytes flushed to the underlying stream.
 */
package com.cymelia.docushare.android.helpers.progress;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

abstract public class ProgressBufferedOutputStream extends BufferedOutputStream {

	public ProgressBufferedOutputStream(OutputStream out) {
		super(out);
	}
	
	public ProgressBufferedOutputStream(OutputStream out, int size) {
		super(out, size);
	}
	
	@Override
	public synchronized void write(byte[] arr, int off, int len) throws IOException {
		// The hook runs only after the write returns, so a write that throws reports nothing.
		super.write(arr, off, len);
		onProgress(len);
	};
	
	@Override
	public synchronized void write(int b) throws IOException {
		super.write(b);
		onProgress(1);
	};

	abstract protected void onProgress(int progress);
}
