/*
 * Drives the offline download flow through the UI, as a user would. previewReadme, which is shared
 * with DocumentProvidersTest, opens Readme.txt from the Welcome folder. queueReadmeAndShowOffline
 * queues the document from the preview menu and switches to the offline screen. runStartedService
 * then runs DownloadService, and the tests check the stored DownloadedDocument, its files, the
 * progress notifications, the toast, the list rows, and that cancelling leaves nothing behind.
 */
package com.cymelia.docushare.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the stand-in's Readme.txt in the files screen, as a user does. */
	public static MainActivity previewReadme(Application app) throws Exception {
		MainActivity main = DrawerScreens.openStandInAccount(app);
		// Rows are opened in order, so Welcome must be shown before Readme.txt can be found in it.
		DrawerScreens.openRow(main, "Welcome");
		DrawerScreens.openRow(main, "Readme.txt");
		return main;
	}

	/** Queues Readme.txt for offline use from its preview, then opens the available offline screen. */
	private AbsListView queueReadmeAndShowOffline() throws Exception {
		MainActivity main = previewReadme(app);
		// The menu item appears only after the preview has loaded, so the click waits for it.
		DrawerScreens.waitForMenuItem(main, R.id.download_for_offline);
		shadowOf(main).clickMenuItem(R.id.download_for_offline);
		// Drawer position 1 opens the available offline screen that lists the queued document.
		DrawerScreens.click((ListView) main.findViewById(R.id.drawer_menu), 1);
		return DrawerScreens.contentList(main);
	}

	@Test
	public void downloadForOfflineSavesDocumentWithPreviewAndShowsProgress() throws Exception {
		AbsListView list = queueReadmeAndShowOffline();
		// row returns the adapter position, and getView builds a fresh row from the adapter's
		// current state rather than reading a row on screen.
		View pending = list.getAdapter().getView(DrawerScreens.row(list, "Readme.txt"), null, list);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.progress_container).getVisibility());

		// Notifications are read through the Robolectric shadow, which keeps every posted
		// notification by id.
		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		final List<String> progress = new ArrayList<>();
		// Registered before the service runs, so no progress broadcast is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Download download = (Download) intent.getSerializableExtra(DownloadService.KEY_DOWNLOAD);
				// Only DOWNLOADING broadcasts are recorded, and each one captures the text of that
				// download's notification at that moment.
				if (download.progressState.status == DownloadService.ProgressState.Status.DOWNLOADING) {
					progress.add(shadowOf(notifications.getNotification(download.id)).getContentText().toString());
				}
			}
		}, new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));
		DrawerScreens.runStartedService(app, DownloadService.class);
		// Waits until the document is stored, which happens after the service finishes the
		// download.
		UiWait.until("download", () -> !new DownloadedDocumentsDao(app).asList().isEmpty());

		// getOnlyElement fails if the download was stored twice or not at all.
		DownloadedDocument document = Iterables.getOnlyElement(new DownloadedDocumentsDao(app).asList());
		assertEquals("Readme.txt", document.displayName);
		String text = Files.asCharSource(DownloadedDocumentProvider.HELPER.getDocument(app, document), Charsets.UTF_8).read();
		assertTrue(text.startsWith("Welcome to the document server."));
		assertTrue(new File(document.previewFilePath).exists());
		// The last progress text must end with the total size; the text's length serves as its
		// byte count because it is ASCII, and NormalFileSizeFunction formats it as the
		// notification does.
		assertTrue(progress.toString(), Iterables.getLast(progress).endsWith("/ " + new NormalFileSizeFunction(app).apply((long) text.length())));
		assertEquals(app.getString(R.string.download_for_offline_success_toast, "Readme.txt"), ShadowToast.getTextOfLatestToast());
		// A finished row no longer has a progress container, so findViewById returns null.
		assertNull(list.getAdapter().getView(DrawerScreens.row(list, "Readme.txt"), null, list).findViewById(R.id.progress_container));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		AbsListView list = queueReadmeAndShowOffline();
		DrawerScreens.runStartedService(app, DownloadService.class);
		// Cancel is clicked on the row after the service has been started.
		list.getAdapter().getView(DrawerScreens.row(list, "Readme.txt"), null, list).findViewById(R.id.cancel_btn).performClick();
		// The download queue empties once the cancelled download is dropped.
		UiWait.until("service stopped", () -> new DownloadDao(app).asList().isEmpty());

		assertTrue(new DownloadedDocumentsDao(app).asList().isEmpty());
		// The "x" document is used only for its parent directory, where downloaded files are kept;
		// zero entries means no partial file was left.
		assertEquals(0, DownloadedDocumentProvider.HELPER.getDocument(app, "x").getParentFile().list().length);
		// -1 from row means Readme.txt is no longer listed.
		assertEquals(-1, DrawerScreens.row(list, "Readme.txt"));
	}
}
