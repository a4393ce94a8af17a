/*
 * A BaseDocument variant for imported files that passes its seven values up unchanged.
 */
package com.cymelia.docushare.android.model.bean;

public class ImportedDocument extends BaseDocument {

	public ImportedDocument(String id, String fileName, String displayName, String mimetype,
			final long timestamp, long size, String previewFilePath) {
		super(id, fileName, displayName, mimetype, timestamp, size, previewFilePath);
	}

}
