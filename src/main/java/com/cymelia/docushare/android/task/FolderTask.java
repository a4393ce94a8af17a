/*
 * Loads a folder for the base folder task, using the session root folder when the given id is
 * empty and otherwise looking the id up as a folder.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.task.base.BaseFolderTask;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;

public class FolderTask extends BaseFolderTask {
    public FolderTask(Session session, Context context) {
        super(session, context);
    }

    @Override
    protected Folder produceFolder(FolderTaskParam param, OperationContext context) throws Exception {
        // An empty folderId selects the repository root; any other id must name a folder, or the
        // cast fails.
        if ("".equals(param.folderId))
            return session.getRootFolder(context);
        else return (Folder) session.getObject(param.folderId, context);
    }
}
