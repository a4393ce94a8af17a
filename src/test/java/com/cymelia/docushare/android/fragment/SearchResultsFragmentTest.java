/*
 * Drives the search action of the main screen against a seeded server. A full-text search started
 * inside a folder must list only matches below that folder and open a hit in the preview. A name
 * search started at the root must find matching documents at any depth, and show the empty state
 * when nothing matches. search() submits through the options menu's SearchView, idling the main
 * looper before and after so the menu exists and the submitted query is handled.
 */
package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.AppSteps.clickRow;
import static com.cymelia.docushare.android.AppSteps.findRow;
import static com.cymelia.docushare.android.AppSteps.list;
import static com.cymelia.docushare.android.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cymelia.docushare.android.AppSteps;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsFragmentTest {

	private static void search(MainActivity main, String terms) {
		AppSteps.idle();
		((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(terms, true);
		AppSteps.idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void fullTextSearchInAFolderFindsTextBelowItAndOpensAResult() throws Exception {
		Session seed = AppSteps.seedSession();
		// The nanoTime suffix keeps the folder name unique on a server that other tests also seed.
		String box = "Search box " + System.nanoTime();
		Folder folder = AppSteps.folder(seed.getRootFolder(), box);
		AppSteps.text(AppSteps.folder(folder, "Inner"), "Field notes.txt", "Seen today: one numbat near the river.");
		// This document also contains the search word but sits outside the folder, so it must not
		// appear in the results.
		AppSteps.text(seed.getRootFolder(), "Stray notes.txt", "Another numbat, outside the box.");
		MainActivity main = AppSteps.openAccount("search1");
		clickRow(main, box);
		waitFor(() -> findRow(list(main), "Inner"));

		search(main, "numbat");

		View row = waitFor(() -> AppSteps.content(main) instanceof SearchResultsFragment ? findRow(list(main), "Field notes.txt") : null);
		// The adapter holds one item beyond the results, so a count of 1 here means the stray root
		// document was left out.
		assertEquals(1, list(main).getAdapter().getCount() - 1);
		assertEquals("/" + box + "/Inner", text(row, R.id.object_location));
		// The snippet does not start at the beginning of the stored text: its first word is
		// dropped.
		assertEquals("today: one numbat near the river.", text(row, R.id.text_snippet));

		clickRow(main, "Field notes.txt");
		View preview = main.findViewById(R.id.preview_container);
		// Polls until the preview's web view is shown, then returns it for the checks on its
		// loaded data.
		WebView web = waitFor(() -> preview.findViewById(R.id.web_view).isShown() ? (WebView) preview.findViewById(R.id.web_view) : null);
		assertEquals("Field notes.txt", text(preview, R.id.text));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("one numbat near the river"));
	}

	@Test
	public void nameSearchFindsDocumentsEverywhereAndNoMatchShowsTheEmptyState() throws Exception {
		Session seed = AppSteps.seedSession();
		String word = "Wombat" + System.nanoTime();
		// There is one match in a subfolder and one at the root, both named with the unique word.
		AppSteps.text(AppSteps.folder(seed.getRootFolder(), "Den " + word), "Report " + word + ".txt", "Text");
		AppSteps.text(seed.getRootFolder(), word + " draft.txt", "Text");
		// Full-text search is turned off so the query is matched against names rather than
		// content.
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setUseFullTextSearch(false);
		MainActivity main = AppSteps.openAccount("search2");
		waitFor(() -> findRow(list(main), "Welcome"));

		search(main, word);

		waitFor(() -> AppSteps.content(main) instanceof SearchResultsFragment ? findRow(list(main), word + " draft.txt") : null);
		// Two results means the search started at the root reached the subfolder's document as
		// well.
		assertEquals(2, list(main).getAdapter().getCount() - 1);
		assertFalse(FilesScreen.find(main.findViewById(R.id.main_content), main.getString(R.string.search_no_results_title)).isShown());

		search(main, "Nothing by this name");
		// With no match, the list is hidden and the title view is shown in its place.
		waitFor(() -> main.findViewById(R.id.title).isShown() && !list(main).isShown());
	}
}
