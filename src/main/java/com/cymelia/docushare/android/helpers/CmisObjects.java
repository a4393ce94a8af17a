package com.cymelia.docushare.android.helpers;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Lists.transform;
import static com.google.common.collect.Multimaps.index;
import static com.google.common.collect.Ordering.natural;
import static com.google.common.collect.Sets.newHashSet;
import static com.cymelia.docushare.android.fragment.view.FolderNavigationBar.NAV_BAR_FOLDER_INFO_CONVERTER;
import static com.cymelia.docushare.android.task.data.FolderTaskData.NAV_BAR_FOLDER_INFO_TO_ID;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar.NavBarFolderInfo;

import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;

public class CmisObjects {

	/**
	 * String.valueOf turns a missing type into "null", so there is no exception and the result is
	 * false.
	 */
	public static boolean isUrl(final CmisObject cmisObject) {
		final String type = String.valueOf((Object) cmisObject.getPropertyValue(PropertyIds.OBJECT_TYPE_ID));
		return "ds:URL".equals(type) || type.startsWith("ds:url;");
	}

	/**
	 * Keeps the part after the first backslash. An id without one is returned whole, because
	 * indexOf gives -1.
	 */
	public static String cleanId(final String id) {
		return id.substring(id.indexOf('\\') + 1);
	}

	public static String cleanId(final CmisObject cmisObject) {
		return cleanId(cmisObject.getId());
	}

	/**
	 * Returns list of paths to the root, obtained from objects property
	 * ds:paths_to_root. For a named folder object the root folder is put at
	 * the beginning.
	 * 
	 * @param object
	 *            cmis object
	 * @return list of paths to the root, each starting at a root folder.
	 */
	public static List<List<NavBarFolderInfo>> getPathsToRoot(final CmisObject object) {
		final List<NavBarFolderInfo> properPathToRoot =
				newArrayList(transform(object.getProperty("ds:paths_to_root$PATHS_TO_ROOT").getValues(), NAV_BAR_FOLDER_INFO_CONVERTER));
		// add ROOT folder at the beginning if its necessary
		if (!TextUtils.isEmpty(object.getName()) && object instanceof Folder) {
			properPathToRoot.add(0, NavBarFolderInfo.ROOT_FOLDER);
		}
		final List<List<NavBarFolderInfo>> pathsToRoot = newArrayList();
		int end = properPathToRoot.size();
		// split the flat list at each occurrence of the root folder
		for (int start; (start = properPathToRoot.subList(0, end).lastIndexOf(NavBarFolderInfo.ROOT_FOLDER)) > 0; end = start) {
			pathsToRoot.add(properPathToRoot.subList(start, end));
		}
		pathsToRoot.add(properPathToRoot.subList(0, end));
		return pathsToRoot;
	}

	/**
	 * Given list of paths to the root an old path to root, function picks one
	 * that is the best match with old one. Match is evaluated in following
	 * order
	 * 
	 * <ol>
	 * <li>The paths with the most folders in common with the old one.</li>
	 * <li>The shortest paths.</li>
	 * <li>The paths with the most folders equal at the same position as in
	 * the old one.</li>
	 * <li>The path, that is the first of the remaining ones.</li>
	 * </ol>
	 * 
	 * @param pathsToRoot
	 *            lis of paths to root. Each path is presented by its own list
	 *            with elements corresponding to folders on the path.
	 * @param oldPathToRoot
	 *            the path to root that object had before.
	 * @return the path to root
	 */
	public static List<NavBarFolderInfo> pickPathToRoot(List<List<NavBarFolderInfo>> pathsToRoot, final List<String> oldPathToRoot) {
		// if there is more that one path analyse by following substeps 
		if (pathsToRoot.size() > 1) {
			final Set<String> oldPathToRootSet = newHashSet(oldPathToRoot);
			// 1) choose the paths with the maximum number of folders that 
			// are common for old and selected path to root
			final Multimap<Integer, List<NavBarFolderInfo>> sameTailLengthVsPathToRoot = index(pathsToRoot,
					new Function<List<NavBarFolderInfo>, Integer>() {
						@Override
						public Integer apply(List<NavBarFolderInfo> it) {
							return Sets.<String> intersection(newHashSet(transform(it, NAV_BAR_FOLDER_INFO_TO_ID)), oldPathToRootSet).size();
						}
					});
			// The copy into an ArrayList lets later remove() calls leave the multimap untouched.
			// Multimaps.index keeps input order, so tied paths stay in their original order.
			pathsToRoot = newArrayList(sameTailLengthVsPathToRoot.get(natural().max(sameTailLengthVsPathToRoot.keySet())));
			if (pathsToRoot.size() > 1) {
				// 2) choose the shortest paths
				final int minLength = natural().min(
						(index(pathsToRoot, new Function<List<NavBarFolderInfo>, Integer>() {
							@Override
							public Integer apply(List<NavBarFolderInfo> it) {
								return it.size();
							}
						})).keySet());
				pathsToRoot = newArrayList(index(pathsToRoot, new Function<List<NavBarFolderInfo>, Integer>() {
					@Override
					public Integer apply(List<NavBarFolderInfo> it) {
						return it.size();
					}
				}).get(minLength));
				if (pathsToRoot.size() > 1) {
					// 3) choose the one with the more common head
					int[] samePrefixCount = new int[pathsToRoot.size()];
					int maxSamePrefixCount = 0;
					// Every remaining path has exactly minLength elements, so get(j) stays in
					// range. Positions are compared one by one and do not stop at the first
					// mismatch.
					final int minSize = Math.min(minLength, oldPathToRoot.size());
					for (int i = 0; i < pathsToRoot.size(); i++) {
						final List<NavBarFolderInfo> path = pathsToRoot.get(i);
						for (int j = 0; j < minSize; j++) {
							if (Objects.equal(path.get(j).id, oldPathToRoot.get(j))) {
								samePrefixCount[i]++;
							}
						}
						maxSamePrefixCount = Math.max(maxSamePrefixCount, samePrefixCount[i]);
					}
					// exclude all paths that have less than maxSamePrefixCount
					// common elements with the path of the old folder
					for (int i = samePrefixCount.length - 1; i >= 0; i--) {
						// Removing from the end keeps the indexes of unchecked paths aligned with
						// samePrefixCount.
						if (maxSamePrefixCount != samePrefixCount[i]) {
							pathsToRoot.remove(i);
						}
					}
				}
			}
		}
		// With a single path the filters are skipped. An empty list throws here.
		return pathsToRoot.get(0);
	}

	public static List<NavBarFolderInfo> pickPathToRoot(CmisObject object, List<String> oldPathToRoot) {
		return pickPathToRoot(getPathsToRoot(object), oldPathToRoot);
	}

}
