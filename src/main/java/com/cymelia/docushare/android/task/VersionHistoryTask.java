/*
 * Hands the inherited OpenCMIS session and the first parameter to VersionHistoryTaskData.make,
 * whose result becomes the task's data.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.param.VersionHistoryTaskParam;

import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Reads all versions of a document, and its breadcrumb, for the version history screen.
 */
public class VersionHistoryTask extends BaseSessionTask<VersionHistoryTaskParam, Void, VersionHistoryTaskData> {
    
    /**
     * BaseSessionTask keeps the session as given; ContextDataTask keeps only the application
     * context.
     */
    public VersionHistoryTask(Session session, Context context) {
        super(session, context);
    }
    
    
    @Override
    protected VersionHistoryTaskData produceData(VersionHistoryTaskParam... params) throws Exception {
        // Only params[0] is read: extra parameters are ignored, and none throws
        // ArrayIndexOutOfBoundsException out of produceData.
        return VersionHistoryTaskData.make(session, params[0]);
    }
}
