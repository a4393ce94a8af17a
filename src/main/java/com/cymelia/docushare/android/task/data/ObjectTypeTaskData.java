package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.ObjectType;

/**
 * A type definition read from the repository.
 */
public class ObjectTypeTaskData {
    
    public final ObjectType objectType;
    
    
    public ObjectTypeTaskData(ObjectType objectType) {
        this.objectType = objectType;
    }
}
