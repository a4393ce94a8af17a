/*
 * Loads a folder for a session-backed task and packages it with its sorted children and its
 * navigation path. Subclasses supply produceFolder, which fetches the folder through an operation
 * context narrowed to id, name and paths-to-root. FolderTaskData.make then lists the children and
 * builds the parent chain from the first parameter's pathToRoot.
 */
package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public abstract class BaseFolderTask extends BaseSessionTask<FolderTaskParam, Void, FolderTaskData> {
    
    public BaseFolderTask(Session session, Context context) {
        super(session, context);
    }
    
    
    @Override
    protected FolderTaskData produceData(FolderTaskParam... params) throws Exception {
        // Copying the session default keeps its other settings, while the filter below limits
        // which properties the server returns for the folder.
        OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
        operationContext.setFilterString("cmis:objectId,cmis:name,ds:paths_to_root$PATHS_TO_ROOT");
        
        // Only params[0] is read, for both the folder lookup and the path, so calling with no
        // parameters throws ArrayIndexOutOfBoundsException.
        return FolderTaskData.make(produceFolder(params[0], operationContext), session, params[0].pathToRoot);
    }
    
    
    abstract protected Folder produceFolder(FolderTaskParam folderTaskParam, OperationContext operationContext)
        throws Exception;
}
