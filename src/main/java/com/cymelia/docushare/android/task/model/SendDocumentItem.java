package com.cymelia.docushare.android.task.model;

import com.cymelia.docushare.android.task.data.DocumentTaskData;

import java.io.Serializable;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * A document to be sent, carried in Bundles as Serializable. localContentPath and mimeType are
 * known only for a downloaded document; they are needed to send it with another app.
 */
public class SendDocumentItem implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public final String documentId;
    
    public final String documentName;
    
    public final String documentFileName;
    
    public final String localContentPath;
    
    public final String mimeType;
    
    
    public SendDocumentItem(String documentId, String documentName, String documentFileName, String localContentPath,
            String mimeType) {
        this.documentId = documentId;
        this.documentName = documentName;
        this.documentFileName = documentFileName;
        this.localContentPath = localContentPath;
        this.mimeType = mimeType;
    }
    
    
    /**
     * A document that has not been downloaded, so it has no local content path.
     */
    public SendDocumentItem(Document document) {
        this(document.getId(), document.getName(), document.getContentStreamFileName(), null,
                document.getContentStreamMimeType());
    }
    
    
    public SendDocumentItem(DocumentTaskData documentTaskData) {
        this(documentTaskData.document.getId(), documentTaskData.document.getName(),
                documentTaskData.document.getContentStreamFileName(), documentTaskData.localContentPath,
                documentTaskData.mimeType);
    }
}
