/*
 * Robolectric tests of the version history screen. openHistory seeds, over a direct CMIS session,
 * a folder holding Plan.txt and checks in a second major version with the comment "Second draft";
 * it then opens the account in the app, walks to the document and opens its history from the
 * options menu. One test checks the history rows, the version info dialog and the preview of the
 * older version; the other downloads the latest version through DownloadService and reads the
 * saved offline copy.
 */
package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.AppSteps.clickRow;
import static com.cymelia.docushare.android.AppSteps.findRow;
import static com.cymelia.docushare.android.AppSteps.list;
import static com.cymelia.docushare.android.AppSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cymelia.docushare.android.AppSteps;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.google.common.collect.Iterables;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class VersionHistoryFragmentTest {

	/** A document with a second version checked in, opened in the app's version history. */
	private static MainActivity openHistory(String accountId, String folderName) throws Exception {
		// This session writes to the server directly, outside the app's own login.
		Session seed = AppSteps.seedSession();
		Folder folder = AppSteps.folder(seed.getRootFolder(), folderName);
		Document first = AppSteps.text(folder, "Plan.txt", "First plan");
		// checkOut returns the id of the private working copy, which is fetched so checkIn can be
		// called on it.
		Document pwc = (Document) seed.getObject(first.checkOut());
		// The true argument makes the check-in a major version, giving the 1.0 and 2.0 rows the
		// tests look for.
		pwc.checkIn(true, null, AppSteps.content("Plan.txt", "Second plan"), "Second draft");
		MainActivity main = AppSteps.openAccount(accountId);
		clickRow(main, folderName);
		clickRow(main, "Plan.txt");
		// The history item can be clicked only once the preview's menu shows it.
		waitFor(() -> shadowOf(main).getOptionsMenu().findItem(R.id.view_version_history).isVisible());
		shadowOf(main).clickMenuItem(R.id.view_version_history);
		// waitFor keeps polling while the lambda returns null, that is until the content fragment
		// is the history and its "Version 1.0" row exists.
		waitFor(() -> AppSteps.content(main) instanceof VersionHistoryFragment ? findRow(list(main), "Version 1.0") : null);
		return main;
	}

	@Test
	public void listsVersionsWithLabelAndCommentOpensOneAndShowsItsInfo() throws Exception {
		// The nanoTime suffix gives each run a folder name of its own.
		MainActivity main = openHistory("history1", "Versions " + System.nanoTime());

		View latest = findRow(list(main), "Version 2.0");
		assertEquals("Second draft", ((TextView) latest.findViewById(R.id.version_comments)).getText().toString());
		// Only the newest version's row shows the current-version tag.
		assertEquals(View.VISIBLE, latest.findViewById(R.id.current_version_tag).getVisibility());
		// One row per version: 1.0 and 2.0.
		assertEquals(2, list(main).getCount());

		latest.findViewById(R.id.info).performClick();
		AppSteps.idle();
		// The info dialog is a child fragment of the history fragment, looked up by its tag.
		DialogFragment info = (DialogFragment) AppSteps.content(main).getChildFragmentManager().findFragmentByTag("ShowVersionInfoDialogFragment");
		assertEquals("Plan.txt", ((TextView) info.getDialog().findViewById(R.id.title)).getText().toString());
		assertTrue(AppSteps.hasText(info.getDialog().findViewById(R.id.table), "2.0"));
		// Dismissed so it does not cover the list before the row click below.
		info.dismiss();

		clickRow(main, "Version 1.0");
		View preview = main.findViewById(R.id.preview_container);
		// Polls until the preview's WebView is shown, then hands back that view for the assertion.
		WebView web = waitFor(() -> preview.findViewById(R.id.web_view).isShown() ? (WebView) preview.findViewById(R.id.web_view) : null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("First plan"));
	}

	@Test
	public void downloadLatestVersionSavesItForOfflineUse() throws Exception {
		MainActivity main = openHistory("history2", "Latest " + System.nanoTime());
		Application app = RuntimeEnvironment.getApplication();
		// Gives StatFs on the data directory 1000 total, free and available blocks before the
		// download starts.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);

		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.download_latest_version).isVisible());
		shadowOf(main).clickMenuItem(R.id.download_latest_version);
		Intent started;
		// Other services may have been started first; each is skipped until the DownloadService
		// intent comes up.
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(DownloadService.class.getName()));
		// Runs the service in the test thread: create, then one start command with flags 0 and
		// start id 1.
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);

		// Iterables.getFirst returns null while the dao is empty, so waitFor waits for the first
		// saved entry.
		DownloadedDocument saved = waitFor(() -> Iterables.getFirst(new DownloadedDocumentsDao(app).asList(), null));
		assertEquals("Plan.txt", saved.displayName);
		// The saved file must hold the second version's text, not the first.
		assertEquals("Second plan", new String(Files.readAllBytes(DownloadedDocumentProvider.HELPER.getDocument(app, saved).toPath()), StandardCharsets.UTF_8));
	}
}
