/*
 * Tests CmisObjects.pickPathToRoot; path builds each candidate as the root entry followed by one
 * entry per id, made from the upper-cased id and the id.
 */
package com.cymelia.docushare.android.helpers;

import static org.junit.Assert.assertEquals;

import com.cymelia.docushare.android.fragment.view.FolderNavigationBar.NavBarFolderInfo;

import java.util.Arrays;
import java.util.List;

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
		// Expects the candidate with most folders in common to win, then the shorter one, then the
		// one with the same head.
		assertEquals(path("a", "d"), CmisObjects.pickPathToRoot(
				Arrays.asList(path("a", "b"), path("c"), path("a", "d")), Arrays.asList("", "a", "d")));
		assertEquals(path("z"), CmisObjects.pickPathToRoot(
				Arrays.asList(path("x", "y"), path("z"), path("w")), Arrays.asList("q")));
		assertEquals(path("a", "b"), CmisObjects.pickPathToRoot(
				Arrays.asList(path("b", "a"), path("a", "b")), Arrays.asList("", "a", "c")));
	}
}
