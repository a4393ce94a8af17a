package com.cymelia.docushare.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowToast;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.WaitUntil;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the stand-in's Readme.txt in the files screen, as a user does. */
	public static MainActivity previewReadme(Application app) throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		new AccountDao(app).put(StandInServer.account("offline", "PASSWORD_PLACEHOLDER"));
		MainActivity main = DrawerScreens.open(0);
		final Fragment accounts = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		AbsListView accountList = DrawerScreens.list(accounts.getView());
		accountList.getAdapter().getView(DrawerScreens.row(accountList, "Stand-in offline"), null, accountList)
				.findViewById(R.id.name).performClick();
		openRow(main, "Welcome");
		openRow(main, "Readme.txt");
		return main;
	}

	private static void openRow(final MainActivity main, final String name) throws Exception {
		WaitUntil.holds(name, () -> {
			Fragment files = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
			return files instanceof FilesFragment && files.getView() != null
					&& DrawerScreens.row(DrawerScreens.list(files.getView()), name) >= 0;
		});
		AbsListView list = DrawerScreens.list(main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView());
		DrawerScreens.click(list, DrawerScreens.row(list, name));
	}

	/** The last intent that started the service. */
	public static Intent startedService(Application app, Class<?> service) {
		Intent found = null;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				found = intent;
			}
		}
		return found;
	}

	/** Queues Readme.txt for offline use from its preview, then opens the available offline screen. */
	private MainActivity queueReadmeAndShowOffline() throws Exception {
		final MainActivity main = previewReadme(app);
		WaitUntil.holds("download menu", () -> shadowOf(main).getOptionsMenu() != null
				&& shadowOf(main).getOptionsMenu().findItem(R.id.download_for_offline).isVisible());
		shadowOf(main).clickMenuItem(R.id.download_for_offline);
		DrawerScreens.click((ListView) main.findViewById(R.id.drawer_menu), 1);
		return main;
	}

	private AbsListView offlineList(MainActivity main) {
		return DrawerScreens.list(main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView());
	}

	@Test
	public void downloadForOfflineSavesDocumentWithPreviewAndShowsProgress() throws Exception {
		final MainActivity main = queueReadmeAndShowOffline();
		AbsListView list = offlineList(main);
		View pending = list.getAdapter().getView(DrawerScreens.row(list, "Readme.txt"), null, list);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.progress_container).getVisibility());

		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<String> progress = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Download download = (Download) intent.getSerializableExtra(DownloadService.KEY_DOWNLOAD);
				if (download.progressState.status == DownloadService.ProgressState.Status.DOWNLOADING) {
					progress.add(shadowOf(shadowOf(notifications).getNotification(download.id)).getContentText().toString());
				}
			}
		}, new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));

		Robolectric.buildService(DownloadService.class, startedService(app, DownloadService.class)).create().startCommand(0, 1);
		WaitUntil.holds("download", () -> !new DownloadedDocumentsDao(app).asList().isEmpty());

		DownloadedDocument document = Iterables.getOnlyElement(new DownloadedDocumentsDao(app).asList());
		assertEquals("Readme.txt", document.displayName);
		assertEquals("text/plain", document.mimetype);
		String text = Files.asCharSource(DownloadedDocumentProvider.HELPER.getDocument(app, document), Charsets.UTF_8).read();
		assertTrue(text.startsWith("Welcome to the document server."));
		assertTrue(new File(document.previewFilePath).exists());
		assertTrue(progress.toString(), progress.get(progress.size() - 1).endsWith("/ " + new NormalFileSizeFunction(app).apply((long) text.length())));
		assertEquals(app.getString(R.string.download_for_offline_success_toast, "Readme.txt"), ShadowToast.getTextOfLatestToast());
		assertTrue(new DownloadDao(app).asList().isEmpty());
		View done = list.getAdapter().getView(DrawerScreens.row(list, "Readme.txt"), null, list);
		assertEquals(null, done.findViewById(R.id.progress_container));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		MainActivity main = queueReadmeAndShowOffline();
		Robolectric.buildService(DownloadService.class, startedService(app, DownloadService.class)).create().startCommand(0, 1);
		AbsListView list = offlineList(main);
		list.getAdapter().getView(DrawerScreens.row(list, "Readme.txt"), null, list).findViewById(R.id.cancel_btn).performClick();
		WaitUntil.holds("service stopped", () -> new DownloadDao(app).asList().isEmpty());

		assertTrue(new DownloadedDocumentsDao(app).asList().isEmpty());
		assertEquals(0, DownloadedDocumentProvider.HELPER.getDocument(app, "x").getParentFile().list().length);
		assertEquals(-1, DrawerScreens.row(list, "Readme.txt"));
	}
}
