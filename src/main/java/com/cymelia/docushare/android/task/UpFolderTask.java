package com.cymelia.docushare.android.task;

import android.content.Context;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.cymelia.docushare.android.helpers.ArrayLists;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.task.base.BaseFolderTask;
import com.cymelia.docushare.android.task.param.FolderTaskParam;

import java.util.List;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Resolves the parent folder for navigating up, and trims the caller's pathToRoot list in place.
 */
public class UpFolderTask extends BaseFolderTask {

	public UpFolderTask(Session session, Context context) {
		super(session, context);
	}

	@Override
	protected Folder produceFolder(FolderTaskParam taskParam, OperationContext opCtx) throws Exception {
		Folder currentFolder = (Folder) session.getObject(CmisObjects.cleanId(taskParam.folderId));
		// Remove current folder from pathToRoot (if it is the last one)
		{
			// The current folder's id is dropped only if it is the last entry.
			Optional<String> lastId = ArrayLists.getLast(taskParam.pathToRoot);
			if (lastId.isPresent() && Objects.equal(lastId.get(), CmisObjects.cleanId(currentFolder))) {
				ArrayLists.removeLast(taskParam.pathToRoot);
			}
		}

		// At the root, null is returned and no further entry is removed.
		if (currentFolder.isRootFolder()) {
			return null;
		} else {
			// Whichever parent is chosen, the last pathToRoot entry is then removed, so the path
			// ends one level higher.
			Folder result = null;
			Optional<String> lastId = ArrayLists.getLast(taskParam.pathToRoot);
			// pathToRoot is not empty and its last element is not the current folder (top not reached yet)
			if (lastId.isPresent() && !Objects.equal(lastId.get(), CmisObjects.cleanId(currentFolder)) && !Objects.equal(lastId.get(), "")) {
				// use path to root to get last folder
				result = (Folder) session.getObject(ArrayLists.getLast(taskParam.pathToRoot).get(), opCtx);
			} else {
				// This is reached when pathToRoot is empty, its last entry is still the current
				// folder, or that entry is an empty string.
				List<Folder> parents = currentFolder.getParents(opCtx);
				if (parents == null || parents.isEmpty()) {
					return null;
				}
				
				// A folder filed in several places has several parents. The one matching
				// pathToRoot is preferred, and the first parent is the fallback.
				if (parents.size() > 1 && lastId.isPresent()) {
					// try to find a parent which equals the last element of pathToRoot and select it
					String last = lastId.get();
					for (Folder parent : parents) {
						if (Objects.equal(last, CmisObjects.cleanId(parent))) {
							result = parent;
							break;
						}
					}
				}
				
				if (result == null) {
					result = parents.get(0);
				}
			}
			// Remove last folder from pathToRoot
			ArrayLists.removeLast(taskParam.pathToRoot);
			return result;
		}
	}

}
