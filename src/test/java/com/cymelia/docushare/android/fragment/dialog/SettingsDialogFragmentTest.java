/*
 * Robolectric tests of the settings dialog opened from the drawer's fifth item. The first toggles
 * all four check boxes and cancels, then toggles them and saves, reading the stored preferences
 * after each. The second logs into an account, searches, notes the folder's date, saves changed
 * settings and checks their effect on dates, the download cache and search. Views are found by
 * exact, shown text under the main content and clicked; background work is waited on through
 * UiWait.until.
 */
package com.cymelia.docushare.android.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cymelia.docushare.android.ProcessSingletons;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogFragmentTest {

	/**
	 * Same order as the flags of assertStored; a click toggles each box.
	 */
	private static final int[] BOXES = { R.id.relative_dates, R.id.download_cache, R.id.full_text_search, R.id.send_reports };

	@Test
	public void cancelKeepsTheOldValuesAndSaveStoresTheNewOnes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ApplicationPreferences prefs = new ApplicationPreferences(main);
		View settings = openSettings(main);
		for (int box : BOXES) {
			settings.findViewById(box).performClick();
		}
		settings.findViewById(R.id.btn_negative).performClick();
		// Cancel leaves the values from before the clicks: relative dates off, cache off, full
		// text on, reports on.
		assertStored(prefs, false, false, true, true);

		settings = openSettings(main);
		// Reopened, the dialog shows the stored value, not the cancelled toggle.
		assertFalse(((CheckedTextView) settings.findViewById(R.id.relative_dates)).isChecked());
		for (int box : BOXES) {
			settings.findViewById(box).performClick();
		}
		settings.findViewById(R.id.btn_positive).performClick();
		// Saving the same four toggles flips each stored value.
		assertStored(prefs, true, true, false, false);
	}

	@Test
	public void savedSettingsChangeDatesCacheAndSearch() throws Exception {
		ProcessSingletons.forget();
		new AccountDao(RuntimeEnvironment.getApplication()).put(StandInServer.account("standin", "PASSWORD_PLACEHOLDER"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opens the account by the description its row shows.
		find(main, "Stand-in standin").performClick();
		UiWait.until("the Welcome folder", () -> find(main, "Welcome") != null);
		// Full-text search (on at first) finds the document by a word of its text.
		search(main, "searched");
		UiWait.until("a search hit", () -> find(main, "Readme.txt") != null);
		main.onBackPressed();
		UiWait.until("the Welcome folder", () -> find(main, "Welcome") != null);
		// The date with relative dates still off, to compare after saving.
		String date = date(main, "Welcome");

		View settings = openSettings(main);
		// Turns relative dates and the cache on and full text off; reports stay as they were.
		settings.findViewById(R.id.relative_dates).performClick();
		settings.findViewById(R.id.download_cache).performClick();
		settings.findViewById(R.id.full_text_search).performClick();
		settings.findViewById(R.id.btn_positive).performClick();
		// Settings, opened from the drawer, left the account for the accounts list.
		find(main, "Stand-in standin").performClick();
		UiWait.until("the Welcome folder", () -> find(main, "Welcome") != null);
		assertNotEquals(date, date(main, "Welcome"));
		// Relative dates read either "Just now" or a count of days, e.g. "3 days ago".
		assertTrue(date(main, "Welcome").matches("Just now|\\d+ days ago"));

		open(main, "Welcome");
		UiWait.until("the document", () -> find(main, "Readme.txt") != null);
		open(main, "Readme.txt");
		// With the cache on, opening the document leaves exactly one cached_content_ file in the
		// cache dir.
		UiWait.until("the document in the download cache", () -> main.getCacheDir().list((dir, name) -> name.startsWith("cached_content_")).length == 1);

		// Without full text, search matches names only.
		search(main, "searched");
		// Waits for the search to end; "searched" occurs only in the document's text, so the
		// name-only search finds nothing.
		UiWait.until("the search's end", () -> find(main, "No results") != null);
		assertNull(find(main, "Readme.txt"));
	}

	private static void assertStored(ApplicationPreferences prefs, boolean relativeDates, boolean downloadCache,
			boolean fullTextSearch, boolean sendReports) {
		assertEquals(relativeDates, prefs.getUseRelativeDates());
		assertEquals(downloadCache, prefs.getUseDownloadCache());
		assertEquals(fullTextSearch, prefs.getUseFullTextSearch());
		assertEquals(sendReports, prefs.getSendReports());
	}

	private static View openSettings(MainActivity main) {
		// Position 4 is the drawer's settings entry; advancing the looper 500 ms lets delayed work
		// show the dialog.
		Shadows.shadowOf((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(4);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment").getView();
	}

	private static void search(MainActivity main, String query) {
		MenuItem item = Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.action_search);
		// The SearchView exists only once the action view is expanded; setQuery with true also
		// submits.
		item.expandActionView();
		((SearchView) item.getActionView()).setQuery(query, true);
	}

	/** Clicks the list row that shows the name. */
	private static void open(MainActivity main, String name) {
		View row = find(main, name);
		// Climbs from the text view to the list's direct child, the row.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		// The list's children cover only visible rows, so the adapter position adds the first
		// visible one: first visible 3, child index 1 gives 4.
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static String date(MainActivity main, String name) {
		View row = find(main, name);
		// Climbs until an ancestor holds a date view, the row of that entry.
		while (row.findViewById(R.id.date) == null) {
			row = (View) row.getParent();
		}
		return ((TextView) row.findViewById(R.id.date)).getText().toString();
	}

	private static TextView find(MainActivity main, String text) {
		return find(main.findViewById(R.id.main_content), text);
	}

	/** The shown text view under root with the given text, or null. */
	private static TextView find(View root, String text) {
		// Only views that are shown count, so a hidden view with the same text is passed over.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
