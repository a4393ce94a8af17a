package com.cymelia.docushare.android.helpers;

import static org.junit.Assert.assertEquals;

import com.cymelia.docushare.android.fragment.FilesScreen;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar.NavBarFolderInfo;

import java.util.Arrays;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Test;

public class CmisObjectsTest {

	private static List<NavBarFolderInfo> path(String... ids) {
		NavBarFolderInfo[] path = new NavBarFolderInfo[ids.length + 1];
		path[0] = NavBarFolderInfo.ROOT_FOLDER;
		for (int i = 0; i < ids.length; i++) {
			path[i + 1] = new NavBarFolderInfo(ids[i].toUpperCase(), ids[i]);
		}
		return Arrays.asList(path);
	}

	@Test
	public void picksPathWithMostFoldersInCommonThenShortestThenSameHead() {
		assertEquals(path("a", "d"), CmisObjects.pickPathToRoot(
				Arrays.asList(path("a", "b"), path("c"), path("a", "d")), Arrays.asList("", "a", "d")));
		assertEquals(path("z"), CmisObjects.pickPathToRoot(
				Arrays.asList(path("x", "y"), path("z"), path("w")), Arrays.asList("q")));
		assertEquals(path("a", "b"), CmisObjects.pickPathToRoot(
				Arrays.asList(path("b", "a"), path("a", "b")), Arrays.asList("", "a", "c")));
	}

	@Test
	public void documentFiledTwiceOnTheServerKeepsThePathItWasReachedBy() throws Exception {
		Session cmis = FilesScreen.cmis();
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 paths");
		Folder left = FilesScreen.folder(top, "left");
		Folder deep = FilesScreen.folder(FilesScreen.folder(top, "right"), "deep");
		Document document = FilesScreen.text(left, "twice.txt", "2");
		document.addToFolder(deep, true);
		OperationContext context = cmis.createOperationContext();
		context.setFilterString("cmis:objectId,cmis:name,ds:paths_to_root$PATHS_TO_ROOT");

		List<NavBarFolderInfo> picked = CmisObjects.pickPathToRoot(cmis.getObject(document, context),
				Arrays.asList("", top.getId(), deep.getParentId(), deep.getId()));
		assertEquals("/i8 paths/right/deep", NavBarFolderInfo.joinPath(picked));
		picked = CmisObjects.pickPathToRoot(cmis.getObject(document, context), Arrays.asList("", top.getId(), left.getId()));
		assertEquals("/i8 paths/left", NavBarFolderInfo.joinPath(picked));
	}
}
