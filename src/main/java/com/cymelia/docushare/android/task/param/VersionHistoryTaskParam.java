package com.cymelia.docushare.android.task.param;

import java.util.ArrayList;

/**
 * The document whose versions are listed, and the ids of the folders above it, root first.
 */
public class VersionHistoryTaskParam {
    
    public final String documentId;
    
    public final ArrayList<String> pathToRoot;
    
    
    public VersionHistoryTaskParam(String documentId, ArrayList<String> pathToRoot) {
        this.documentId = documentId;
        this.pathToRoot = pathToRoot;
    }
}
