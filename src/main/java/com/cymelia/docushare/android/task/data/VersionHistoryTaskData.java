/*
 * Gathers a document's version list and the navigation path leading to it. make loads the document
 * with a narrow property filter only to resolve its parents from the given pathToRoot. It then
 * appends the document itself as the last navigation entry and fetches every version with all
 * properties.
 */
package com.cymelia.docushare.android.task.data;

import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.task.param.VersionHistoryTaskParam;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class VersionHistoryTaskData {
    
    public final List<Document> versions;
    
    public final List<FolderNavigationBar.NavBarFolderInfo> parents;
    
    
    private VersionHistoryTaskData(List<Document> versions, List<FolderNavigationBar.NavBarFolderInfo> parents) {
        this.versions = versions;
        this.parents = parents;
    }
    
    
    public static VersionHistoryTaskData make(Session session, VersionHistoryTaskParam param) {
        OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
        operationContext.setFilterString("cmis:objectId,cmis:name,ds:paths_to_root$PATHS_TO_ROOT");
        
        // The cast assumes the id names a document; any other object type throws
        // ClassCastException.
        Document document = (Document) session.getObject(param.documentId, operationContext);
        
        List<FolderNavigationBar.NavBarFolderInfo> parents = CmisObjects.pickPathToRoot(document, param.pathToRoot);
        // Unlike FolderTaskData, the document is appended even when pickPathToRoot returns an
        // empty list, and no root marker is added.
        parents.add(new FolderNavigationBar.NavBarFolderInfo(document));
        
        // A fresh context with filter '*' gives each version all its properties, not just the
        // narrow set used for the lookup above.
        operationContext = new OperationContextImpl(session.getDefaultContext());
        operationContext.setFilterString("*");
        
        List<Document> versions = document.getAllVersions(operationContext);
        
        return new VersionHistoryTaskData(versions, parents);
    }
    
    
    @Override
    public String toString() {
        // Only versions are printed; parents is left out.
        return "VersionHistoryTaskData [versions=" + versions + "]";
    }
}
