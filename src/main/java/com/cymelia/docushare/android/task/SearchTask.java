/*
 * Runs a document search on a CMIS session and returns at most 30 hits sorted by name. The WHERE
 * clause starts with an optional IN_TREE restriction to a folder, followed by either a full-text
 * CONTAINS or a name LIKE match. The query first asks for a content snippet property as well, and
 * if the server rejects that with a CMIS error, it runs again without it. toLimitedList reports
 * whether more hits exist beyond the limit, and that flag is passed on with the results.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.param.SearchTaskParam;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

/** Search task. */
public class SearchTask extends BaseSessionTask<SearchTaskParam, Void, SearchResultsData> {

	private static final String TAG = SearchTask.class.getSimpleName();

	/**
	 * Orders by name using the default locale's collation rules, so the final order can differ
	 * from the server's ORDER BY N.
	 */
	private static final Comparator<CmisObject> NAME_COMPARATOR = new Comparator<CmisObject>() {

		Collator collator = Collator.getInstance();

		@Override
		public int compare(CmisObject lhs, CmisObject rhs) {
			return collator.compare(lhs.getName(), rhs.getName());
		}
	};

	/**
	 * The name column is aliased as N so that query can order by it.
	 */
	private static final String BASE_FILTER = PropertyIds.OBJECT_ID + ","
		+ PropertyIds.NAME + " AS N,"
		+ PropertyIds.BASE_TYPE_ID + ","
		+ PropertyIds.LAST_MODIFIED_BY + ","
		+ PropertyIds.LAST_MODIFICATION_DATE + ","
		+ PropertyIds.CONTENT_STREAM_LENGTH + ","
		+ PropertyIds.VERSION_SERIES_ID + ","
		+ PropertyIds.CONTENT_STREAM_MIME_TYPE + ","
		+ PropertyIds.CONTENT_STREAM_FILE_NAME + ","
		+ PropertyIds.VERSION_LABEL + ","
		+ ("ds:paths_to_root$PATHS_TO_ROOT") + ","
		+ ("ds:url$URL");

	private static final String SNIPPET_FILTER = BASE_FILTER + ",ds:contentSnippet$STRING";

	/** The number of results to include. */
	private static final int SEARCH_RESULTS_COUNT = 30;

	public SearchTask(Session session, Context context) {
		super(session, context);
	}

	@Override
	protected SearchResultsData produceData(SearchTaskParam... args) throws Exception {
		boolean moreResults;
		final SearchTaskParam taskParam = args[0];

		StringBuilder querySb = new StringBuilder();
		// With a folder id such as F1, the clause begins "IN_TREE('F1') AND ", which restricts
		// matches to that folder's subtree.
		if (!TextUtils.isEmpty(taskParam.folderId)) {
			querySb.append("IN_TREE('").append(taskParam.folderId).append("')");
			querySb.append(" AND ");
		}

		String rawQuery = taskParam.searchQuery;
		if (taskParam.fullTextSearch) {
			// The cleaned term is wrapped in escaped quotes inside the literal, so report 2 gives
			// CONTAINS('\'report 2\'') and is searched as one phrase.
			querySb.append("CONTAINS(").append("'\\'").append(escapeForContains(rawQuery)).append("\\''").append(")");
		} else {
			// Matches any name containing the term, so a_b gives cmis:name LIKE '%a\_b%'.
			querySb.append("cmis:name LIKE ").append("'%").append(escapeForLike(rawQuery)).append("%'");
		}
		String query = querySb.toString();

		List<CmisObject> objects = new ArrayList<CmisObject>();
		try {
			ItemIterable<CmisObject> allObjects = query(query, SNIPPET_FILTER);
			moreResults = toLimitedList(allObjects, objects, SEARCH_RESULTS_COUNT);
		} catch (CmisBaseException e) {
			Log.w(TAG, "Search query failed, retrying without ds:contentSnippet", e);
			ItemIterable<CmisObject> allObjects = query(query, BASE_FILTER);
			moreResults = toLimitedList(allObjects, objects, SEARCH_RESULTS_COUNT);
		}
		// Sorting happens after truncation, so it only reorders the hits that were kept.
		objects = Ordering.from(NAME_COMPARATOR).sortedCopy(objects);

		return new SearchResultsData(objects, SEARCH_RESULTS_COUNT, moreResults, taskParam.folderId, taskParam.searchQuery, taskParam.fullTextSearch);
	}

	/**
	 * Copies at most limit items and returns whether the source has more; with 45 hits and a limit
	 * of 30, it adds 30 and returns true.
	 */
	private static <T> boolean toLimitedList(Iterable<T> source, List<T> limitedList, int limit) {
		Iterator<T> iterator = source.iterator();
		for (int i = 0; i < limit && iterator.hasNext(); i++) {
			limitedList.add(iterator.next());
		}
		return iterator.hasNext();
	}

	private CharSequence escapeForContains(String s) {
		// Single quotes and backslashes are dropped rather than escaped, so O'Brien becomes
		// OBrien.
		return s.replaceAll("['\\\\]", "");
	}

	private CharSequence escapeForLike(String s) {
		// After the same removal, the LIKE wildcards % and _ are escaped so they match literally.
		return s.replaceAll("['\\\\]", "").replaceAll("%", "\\\\%").replaceAll("_", "\\\\_");
	}

	private ItemIterable<CmisObject> query(String scriptedQuery, String filter) {
		OperationContextImpl context = new OperationContextImpl(session.getDefaultContext());
		context.setFilterString(filter);
		context.setOrderBy("N");
		// The first page holds one item more than the limit, so toLimitedList can detect further
		// hits without fetching a second page.
		context.setMaxItemsPerPage(SEARCH_RESULTS_COUNT + 1);

		Log.v(TAG, "Searching... WHERE " + scriptedQuery + "\nwith fields: " + filter);
		// Only cmis:document objects are searched, and false limits the search to the latest
		// versions.
		return session.queryObjects(BaseTypeId.CMIS_DOCUMENT.value(), scriptedQuery, false, context);
	}
}
