package com.cymelia.docushare.android.task.param;

import java.util.Map;

/**
 * The folder to create the collection in, and the properties of the new collection.
 */
public class CreateCollectionTaskParam {
    
    public final String parentFolderId;
    
    public final Map<String, ?> collectionProperties;
    
    
    public CreateCollectionTaskParam(String parentFolderId, Map<String, ?> collectionProperties) {
        this.parentFolderId = parentFolderId;
        this.collectionProperties = collectionProperties;
    }
}
