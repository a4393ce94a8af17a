package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Rendition;

/**
 * A document with its downloaded content and, when the app can show it, its preview. When the
 * download was cancelled, there is no local content and no preview.
 */
public class DocumentTaskData {
    
    public final String cmisDocumentId;
    
    public final String localContentPath;
    
    public final String mimeType;
    
    public final Document document;
    
    /**
     * Null when the document has no in-app preview.
     */
    public final PreviewData previewData;
    
    public final boolean contentLoadingCanceled;
    
    /**
     * Set by DocumentDataState when this load was a refresh of the document.
     */
    public boolean refresh;
    
    
    public DocumentTaskData(String cmisDocumentId, String localContentPath, String mimeType, Document document,
            PreviewData previewData, boolean contentLoadingCanceled) {
        this.cmisDocumentId = cmisDocumentId;
        this.localContentPath = localContentPath;
        this.mimeType = mimeType;
        this.document = document;
        this.previewData = previewData;
        this.contentLoadingCanceled = contentLoadingCanceled;
    }
    
    
    /**
     * The preview file, and the HTML rendition it came from, if any.
     */
    public static class PreviewData {
        
        public final String filePath;
        
        public final Rendition htmlRendition;
        
        
        public PreviewData(String filePath, Rendition htmlRendition) {
            this.filePath = filePath;
            this.htmlRendition = htmlRendition;
        }
    }
}
