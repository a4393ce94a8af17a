package com.cymelia.docushare.android.task.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Documents to be printed by the DocuShare server. Carried in Bundles as Serializable.
 */
public class DSPrintTaskData implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public final ArrayList<String> documentIds;
    
    
    public DSPrintTaskData(ArrayList<String> documentIds) {
        this.documentIds = documentIds;
    }
}
