package com.cymelia.docushare.android.task.param;

import java.util.ArrayList;

/**
 * The folder to read ("" for the repository root) and the ids of the folders above it, root
 * first. UpFolderTask trims pathToRoot in place.
 */
public class FolderTaskParam {
    
    public final String folderId;
    
    public final ArrayList<String> pathToRoot;
    
    
    public FolderTaskParam(String folderId, ArrayList<String> pathToRoot) {
        this.folderId = folderId;
        this.pathToRoot = pathToRoot;
    }
}
