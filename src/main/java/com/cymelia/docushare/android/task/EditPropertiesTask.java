/*
 * Applies edited property values to a CMIS object: the serialized Bundle in the parameter is
 * turned into a property map and sent to the object found by id, and the object returned by
 * updateProperties is the task result.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.helpers.Bundles;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.param.EditPropertiesTaskParam;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;

public class EditPropertiesTask extends BaseSessionTask<EditPropertiesTaskParam, Void, CmisObject> {
    private static final String TAG = EditPropertiesTask.class.getSimpleName();

    public EditPropertiesTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected CmisObject produceData(EditPropertiesTaskParam... taskParams) throws Exception {
        Log.d(TAG, "produceData: entered");
        // Only the first parameter is used.
        EditPropertiesTaskParam param = taskParams[0];

        Bundle objectProperties = Bundles.deserialize(param.objectProperties);
        Log.d(TAG, "produceData: props bundle deserialized");
        Map<String, Object> props = new HashMap<>();
        // Each Bundle entry becomes a map entry under the same key, so keys are expected to be
        // CMIS property ids with Serializable values.
        for (String key : objectProperties.keySet()) {
            props.put(key, objectProperties.getSerializable(key));
        }

        try {
            return session.getObject(param.objectId).updateProperties(props);
        } catch (Exception e) {
            // Both the lookup and the update failures are converted to the app's session error
            // type.
            throw ErrorHelper.convertSimpleSessionActionError(e);
        } finally {
            Log.d(TAG, "produceData: passed");
        }
    }
}
