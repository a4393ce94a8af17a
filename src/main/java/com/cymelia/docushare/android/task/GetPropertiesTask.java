/*
 * Fetches a CMIS object by id with all of its properties loaded, using a copy of the session's
 * default operation context so the session default stays unchanged.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class GetPropertiesTask extends BaseSessionTask<String, Void, CmisObject> {
    public GetPropertiesTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected CmisObject produceData(String... strings) throws Exception {
        // Only the first argument is used; the name suggests a document, but any object id is
        // looked up.
        final String documentId = strings[0];

        OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
        // The "*" filter asks the repository for every property rather than the default subset.
        operationContext.setFilterString("*");

        try {
            return session.getObject(documentId, operationContext);
        } catch (Exception e) {
            // Lookup failures, including an unknown id, are converted to the app's session error
            // type.
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }
    }
}
