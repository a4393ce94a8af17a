package com.cymelia.docushare.android.task.param;

/**
 * The object to update, and its new property values as a serialized Bundle.
 */
public class EditPropertiesTaskParam {
    
    public final String objectId;
    
    public final byte[] objectProperties;
    
    
    public EditPropertiesTaskParam(String objectId, byte[] objectProperties) {
        this.objectId = objectId;
        this.objectProperties = objectProperties;
    }
}
