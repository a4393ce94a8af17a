/*
 * Turns a byte count into a short, human-readable size string by delegating to the platform
 * formatter.
 */
package com.cymelia.docushare.android.function.filesize;

import android.content.Context;
import android.text.format.Formatter;

public class NormalFileSizeFunction implements FileSizeFunction {

	private Context context;
	
	public NormalFileSizeFunction(Context context) {
		// Keeps only the application context rather than the caller's context.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public String apply(Long input) {
		return Formatter.formatShortFileSize(context, input);
	}

}
