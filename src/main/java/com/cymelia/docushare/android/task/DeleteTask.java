/*
 * Deletes CMIS objects by id through the given session and reports which ids were removed and
 * which were not. A request with exactly one id rethrows its error, converted by ErrorHelper, so
 * the caller sees the cause; with several ids each failure is logged and counted as failed while
 * the rest go on. Folders are removed with their whole tree.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.DeleteTaskData;
import com.cymelia.docushare.android.task.param.DeleteTaskParam;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * Task to delete objects or trees
 */
public class DeleteTask extends BaseSessionTask<DeleteTaskParam, Void, DeleteTaskData> {
    private static final String TAG = DeleteTask.class.getSimpleName();

    public DeleteTask(Session session, Context context) {
        super(session, context);
    }

    /**
     * Produce the data for the task.
     *
     * @return TaskData
     * @throws Exception
     */
    @Override
    protected DeleteTaskData produceData(DeleteTaskParam... params) throws Exception {
        // The builders keep ids in the order they were processed.
        ImmutableList.Builder<String> successful = ImmutableList.builder();
        ImmutableList.Builder<String> failed = ImmutableList.builder();

        //a single object is handled separately so that its error is passed on to the caller

        if (isSingleObjectCase(params)) {
            try {
                String id = params[0].ids.get(0);
                if (delete(id)) {
                    successful.add(id);
                } else {
                    // A folder that still exists after deleteTree lands here rather than throwing.
                    failed.add(id);
                }
            } catch (Exception e) {
                Log.e(TAG, "produceData:" + e.getMessage(), e);
                throw ErrorHelper.convertSimpleSessionActionError(e);
            }
        } else {
            for (String id : params[0].ids) {
                try {
                    if (delete(id)) {
                        successful.add(id);
                    } else {
                        failed.add(id);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "produceData:" + e.getMessage(), e);
                    // The exception is swallowed so one bad id does not stop the remaining
                    // deletions.
                    failed.add(id);
                }
            }
        }

        return new DeleteTaskData(successful.build(), failed.build());
    }

    private boolean isSingleObjectCase(DeleteTaskParam... params) {
        // An empty id list is not the single case; the loop then runs zero times and both lists
        // come back empty.
        return params[0].ids.size() == 1;
    }

    private boolean delete(String id) {
        CmisObject cmisObject = session.getObject(id);

        boolean result;
        if (cmisObject instanceof Folder) {
            Folder folder = (Folder) cmisObject;
            // The arguments are all versions, unfile DELETESINGLEFILED and continue on failure;
            // continuing means failures need not throw, hence the check below.
            folder.deleteTree(true, UnfileObject.DELETESINGLEFILED, true);

            // the folder is gone only if it can no longer be fetched
            try {
                // If the fetch still succeeds, the folder itself survived, so the delete counts as
                // failed.
                session.getObject(id);
                result = false;
            } catch (CmisObjectNotFoundException e) {
                result = true;
            }
        } else {
            // Non-folders are deleted directly; a failure throws instead of returning false.
            session.delete(cmisObject);
            result = true;
        }
        return result;
    }
}
