package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.Folder;

/**
 * A newly created collection and the folder it was created in.
 */
public class CreateCollectionTaskData {
    
    public final Folder parentFolder;
    
    public final Folder folder;
    
    
    public CreateCollectionTaskData(Folder parentFolder, Folder folder) {
        this.parentFolder = parentFolder;
        this.folder = folder;
    }
}
