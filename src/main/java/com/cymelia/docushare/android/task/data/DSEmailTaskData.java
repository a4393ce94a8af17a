package com.cymelia.docushare.android.task.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An email to be sent by the DocuShare server with the given documents. Carried in Bundles as
 * Serializable.
 */
public class DSEmailTaskData implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public final ArrayList<String> documentIds;
    
    public final String toAddress;
    
    public final String subject;
    
    public final String body;
    
    /**
     * How the documents are sent: "link", "attachment" or "zip".
     */
    public final String attachmentType;
    
    
    public DSEmailTaskData(ArrayList<String> documentIds, String toAddress, String subject, String body,
            String attachmentType) {
        this.documentIds = documentIds;
        this.toAddress = toAddress;
        this.subject = subject;
        this.body = body;
        this.attachmentType = attachmentType;
    }
}
