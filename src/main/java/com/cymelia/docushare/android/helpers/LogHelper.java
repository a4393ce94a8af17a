package com.cymelia.docushare.android.helpers;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Property;

/**
 * Text for debug logs.
 */
public class LogHelper
{
    /**
     * One "id = value" line per property of the object.
     */
    public static String getCmisObjectProperties(CmisObject cmisObject)
    {
        StringBuilder sb = new StringBuilder();
        for (Property<?> property : cmisObject.getProperties())
        {
            sb.append(property.getId()).append(" = ").append(property.getValuesAsString()).append('\n');
        }
        return sb.toString();
    }
}
