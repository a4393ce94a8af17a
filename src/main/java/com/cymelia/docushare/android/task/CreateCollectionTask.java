/*
 * Creates a folder under a parent folder through the given CMIS session and returns both folders
 * in the task data; any failure is rethrown after conversion by ErrorHelper.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.param.CreateCollectionTaskParam;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Task to create a new collection.
 */
public class CreateCollectionTask extends BaseSessionTask<CreateCollectionTaskParam, Void, CreateCollectionTaskData> {

    public CreateCollectionTask(Session session, Context context) {
        super(session, context);
    }

    /**
     * Produce the data for the task.
     *
     * @return TaskData
     * @throws Exception
     */
    @Override
    protected CreateCollectionTaskData produceData(CreateCollectionTaskParam... params) throws Exception {
        // Only the first parameter is read; any further ones are ignored.
        CreateCollectionTaskParam param = params[0];

        CreateCollectionTaskData result = null;
        try {
            // The cast assumes the id names a folder; any other object type fails here and goes to
            // the catch below.
            Folder parentFolder = (Folder) session.getObject(param.parentFolderId);
            // The new folder's properties come wholly from the parameter.
            Folder resultFolder = parentFolder.createFolder(param.collectionProperties);

            result = new CreateCollectionTaskData(parentFolder, resultFolder);
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }

        return result;
    }

}
