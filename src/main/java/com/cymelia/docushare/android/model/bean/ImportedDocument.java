package com.cymelia.docushare.android.model.bean;

/**
 * Adds no state. Equality and ordering come from BaseDocument.
 */
public class ImportedDocument extends BaseDocument {

	public ImportedDocument(String contentFileName, String displayName, String mimetype, String fileName,
			long size, final long timestamp, String previewFilePath) {
		super(contentFileName, displayName, mimetype, fileName, size, timestamp, previewFilePath);
	}

}
