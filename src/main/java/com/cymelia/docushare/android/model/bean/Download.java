/*
 * Serializable record of one queued download. It holds the account and remote document it
 * concerns, plus a snapshot of the document's name, file name, MIME type and size. It also holds
 * the local file name to write to and the current progress state. Properties copies plain values
 * out of the OpenCMIS Document, so the record can be serialized without the remote object.
 */
package com.cymelia.docushare.android.model.bean;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.service.DownloadService;

import java.io.Serializable;

import org.apache.chemistry.opencmis.client.api.Document;

public class Download implements Serializable {

	private static final long serialVersionUID = -4487105017987003463L;

	public static final String KEY_ID = "id";
	
	/**
	 * Every reset assigns this one shared instance, so all pending downloads point at the same
	 * progress-state object.
	 */
	private static final DownloadService.ProgressState PROGRESS_STATE_PENDING =
    	new DownloadService.ProgressState(100, 0, true, DownloadService.ProgressState.Status.PENDING, null);
	
	public final int id;
	
	public final String accountId;
	
	public final String documentId;
	
	public final String localFilename;
	
	public Properties properties;
	
	public DownloadService.ProgressState progressState;
	
	public Download(int id, String accountId, String documentId, Properties documentToDownloadData) {
		this.id           = Preconditions.checkNotNull(id);
		// Millisecond time plus the id keeps names apart across downloads; for example, time
		// 123456 and id 7 give 123456_7. The name is computed once, at construction.
		this.localFilename = String.valueOf(System.currentTimeMillis())+"_"+this.id;
		// A null accountId, documentId or properties throws NullPointerException here rather than
		// later in the download.
		this.accountId    = Preconditions.checkNotNull(accountId);
		this.documentId   = Preconditions.checkNotNull(documentId);
		this.properties   = Preconditions.checkNotNull(documentToDownloadData); 
		
		resetProgressState();
	}

	public void resetProgressState() {
		this.progressState = PROGRESS_STATE_PENDING;
	}

	public String getLocalFileName() {
		return localFilename;
	}

	@Override
	public String toString() {
		return "Download [id=" + id + ", accountId=" + accountId
				+ ", documentId=" + documentId + ", localFilename="
				+ localFilename + ", properties=" + properties
				+ ", progressState=" + progressState + "]";
	}

	public static class Properties implements Serializable {

		private static final long serialVersionUID = 4535305315478522027L;

		public final String documentName, documentFilename, mimeType;
		
		public final long documentSize;
		
		public Properties(Document remoteDocument) {
			// The size defaults to the content stream length that the server reports for the
			// document.
			this(remoteDocument, remoteDocument.getContentStreamLength());
		}
		
		/**
		 * This form lets the caller supply the size in place of the reported length.
		 */
		public Properties(Document remoteDocument, long documentSize) {
			this(
					remoteDocument.getName(), 
					remoteDocument.getContentStreamFileName(), 
					remoteDocument.getContentStreamMimeType(),
					documentSize
			);
		}
		
		public Properties(String documentName, String documentFilename, String mimeType, long documentSize) {
			this.documentName     = documentName;
			this.documentFilename = documentFilename;
			this.mimeType         = mimeType;
			this.documentSize     = documentSize;
		}

		@Override
		public String toString() {
			return "Properties [documentName=" + documentName
					+ ", documentFilename=" + documentFilename + ", mimeType="
					+ mimeType + ", documentSize=" + documentSize + "]";
		}
	}
}
