/*
 * A BaseDocument with no preview file: the preview path passed up is always null.
 */
package com.cymelia.docushare.android.model.bean;

public class CachedDocument extends BaseDocument {

	public CachedDocument(String id, String fileName, String displayName, String mimetype, long timestamp, long size) {
		super(id, fileName, displayName, mimetype, timestamp, size, null);
	}

}
