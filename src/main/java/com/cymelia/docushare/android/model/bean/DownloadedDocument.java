/*
 * Downloaded variant of BaseDocument that also records the local file holding the content.
 * Equality and ordering are inherited, so contentFileName plays no part in either.
 */
package com.cymelia.docushare.android.model.bean;

import java.io.Serializable;

public class DownloadedDocument extends BaseDocument implements Serializable {

	private static final long serialVersionUID = -8095647866028698883L;
	
	public final String contentFileName;

	public DownloadedDocument(
			String   id, 
			String   fileName, 
			String   displayName,
			String   mimetype,
			long     timestamp, 
			long     size, 
			String   contentFileName,
			String   previewFilePath
	) {
		super(id, fileName, displayName, mimetype, timestamp, size, previewFilePath);
		this.contentFileName = contentFileName;
	}

	@Override
	public String toString() {
		return "DownloadedDocument [id=" + id + ", fileName=" + fileName
				+ ", displayName=" + displayName + ", mimetype=" + mimetype
				+ ", timestamp=" + timestamp + ", size=" + size
				+ ", contentFileName=" + contentFileName 
				+ ", previewFilePath=" + previewFilePath + "]";
	}


}
