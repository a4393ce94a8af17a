/*
 * Holds what a folder screen shows: the folder, its children with folders first and then by name,
 * the chain of parent folders for navigation, and the children's ids. make fetches the children
 * with a filtered operation context and trims the folder itself off the end of the given path. It
 * then resolves that path through CmisObjects.pickPathToRoot and appends either the current folder
 * or the root marker. The constructor derives pathToRoot and childrenIds from those lists.
 */
package com.cymelia.docushare.android.task.data;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.model.bean.Account;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;

public class FolderTaskData {
    
    /**
     * Assigned per instance from Account.getRandomAccountColor when the object is built, and left
     * non-final.
     */
    public String folderColor = Account.getRandomAccountColor();
    
    public final Folder folder;
    
    public final List<CmisObject> cmisObjects;
    
    /**
     * Holds the ids of the entries in parents, in the same order. They are copied out of the lazy
     * Lists.transform view, so later additions to parents do not show up here.
     */
    public final ArrayList<String> pathToRoot;
    
    public final List<FolderNavigationBar.NavBarFolderInfo> parents;
    
    /**
     * Ids of all children; duplicate ids collapse into one entry.
     */
    public final Set<String> childrenIds;
    
    
    public FolderTaskData(Folder folder, List<CmisObject> cmisObjects, List<FolderNavigationBar.NavBarFolderInfo> parents) {
        this.folder = folder;
        this.cmisObjects = cmisObjects;
        this.pathToRoot = Lists.newArrayList(Lists.transform(parents, NAV_BAR_FOLDER_INFO_TO_ID));
        this.parents = parents;
        // ImmutableSet rejects nulls, so a child whose getId returns null makes the constructor
        // throw NullPointerException.
        this.childrenIds = ImmutableSet.<String> builder()
                .addAll(Iterables.transform(cmisObjects, new Function<CmisObject, String>() {
                    @Override
                    public String apply(CmisObject cmisObject) {
                        return cmisObject.getId();
                    }
                }))
                .build();
    }
    
    
    public static FolderTaskData make(Folder folder, Session session, List<String> pathToRoot) {
        // Drop the folder itself from the end of the path, if present
        if (!pathToRoot.isEmpty()
                && Objects.equal(pathToRoot.get(pathToRoot.size() - 1), CmisObjects.cleanId(folder))) {
            // For example, the path [A, B, F] for folder F becomes [A, B], while [A, B] stays as
            // it is. subList returns a view backed by the caller's list, not a copy.
            pathToRoot = pathToRoot.subList(0, pathToRoot.size() - 1);
        }
        // This context is separate from the one used to load the folder and lists the properties
        // each child entry needs, including ds:summary and ds:url.
        OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());
        operationContext.setFilterString("cmis:objectId,cmis:name,cmis:lastModifiedBy,cmis:creationDate,cmis:lastModificationDate,cmis:baseTypeId,cmis:objectTypeId,cmis:isLatestVersion,cmis:versionLabel,cmis:checkinComment,cmis:contentStreamLength,cmis:contentStreamMimeType,cmis:contentStreamFileName,cmis:createdBy,ds:summary$STRING,ds:url$URL");
        // Folders first, then by name
        final List<CmisObject> cmisObjects = Ordering
                .natural()
                .onResultOf(IS_FOLDER)
                .reverse()
                .compound(NAME_COMPARATOR)
                .immutableSortedCopy(Iterables.filter(folder.getChildren(operationContext), Predicates.<CmisObject> notNull()));
        // The returned list is appended to right below, so pickPathToRoot must hand back a mutable
        // list.
        final List<FolderNavigationBar.NavBarFolderInfo> parents = CmisObjects.pickPathToRoot(folder, pathToRoot);
        // When pickPathToRoot returns nothing, the navigation bar gets only ROOT_FOLDER and no
        // entry for this folder.
        if (parents.isEmpty()) {
            parents.add(FolderNavigationBar.NavBarFolderInfo.ROOT_FOLDER);
        } else {
            parents.add(new FolderNavigationBar.NavBarFolderInfo(folder));
        }
        return new FolderTaskData(folder, cmisObjects, parents);
    }
    
    
    private static final Function<CmisObject, Boolean> IS_FOLDER = new Function<CmisObject, Boolean>() {
        @Override
        public Boolean apply(CmisObject cmisObject) {
            return cmisObject instanceof Folder;
        }
    };
    
    /**
     * Compares names with the Collator for the default locale, so the order follows that locale's
     * rules, not raw character codes.
     */
    private static final Comparator<CmisObject> NAME_COMPARATOR = new Comparator<CmisObject>() {
        private Collator collator = Collator.getInstance();
        
        
        @Override
        public int compare(CmisObject object1, CmisObject object2) {
            return collator.compare(object1.getName(), object2.getName());
        }
    };

    /**
     * Used by the constructor to derive pathToRoot from parents.
     */
    public static final Function<FolderNavigationBar.NavBarFolderInfo, String> NAV_BAR_FOLDER_INFO_TO_ID = new Function<FolderNavigationBar.NavBarFolderInfo, String>() {
        @Override
        public String apply(FolderNavigationBar.NavBarFolderInfo navBarFolderInfo) {
            return navBarFolderInfo.id;
        }
    };
}
