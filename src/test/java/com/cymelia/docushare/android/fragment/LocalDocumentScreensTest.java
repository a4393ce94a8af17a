/*
 * Exercises the imported and available-offline drawer screens with one shared scenario. Two
 * documents are seeded with older and newer timestamps, the screen is opened at a drawer position,
 * and the newest row is checked to come first. The test then opens that document and sends it,
 * checking the provider URI's name and content, and opens it in another app. Deleting it must
 * remove its record, file and preview file, keep the older one, and drop its row. imported goes
 * through ImportDocumentTask, while saved writes the files and the record directly.
 */
package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.ProcessSingletons;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.activity.ImportDocumentActivityTest;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.BaseDocumentProvider.BaseDocumentHelper;
import com.cymelia.docushare.android.provider.DocumentProvidersTest;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;
import com.cymelia.docushare.android.task.ImportDocumentTask;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The imported and available offline screens: newest first; open, send (through the provider), open in and delete one. */
@RunWith(RobolectricTestRunner.class)
public class LocalDocumentScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, ahead of any seeding.
	 */
	@Before
	public void forgetProcessSingletons() throws Exception {
		ProcessSingletons.forget();
	}

	public static BaseDocument imported(Application app, String name, String text, long timestamp) throws Exception {
		Uri shared = ImportDocumentActivityTest.sharedFile(app, name, text);
		// get() blocks until the task finishes; its result's data is the stored record.
		return new ImportDocumentTask().execute(new ImportDocumentParam(shared, "text/plain", timestamp, app)).get().data;
	}

	/** A document as DownloadService leaves it: the file, its preview and the record. */
	public static DownloadedDocument saved(Application app, String name, String text, long timestamp) throws Exception {
		// The file name is built from the timestamp: 1000L gives "1000_300000", and the preview
		// becomes "preview_1000_300000".
		String fileName = timestamp + "_300000";
		Files.asCharSink(DownloadedDocumentProvider.HELPER.getDocument(app, fileName), Charsets.UTF_8).write(text);
		File preview = DownloadedDocumentProvider.HELPER.getDocument(app, "preview_" + fileName);
		Files.asCharSink(preview, Charsets.UTF_8).write("<pre>" + text + "</pre>");
		// The text length is the size; the texts here are ASCII, so characters equal bytes.
		DownloadedDocument document = new DownloadedDocument(fileName, fileName, name, "text/plain", timestamp,
				text.length(), name, preview.getAbsolutePath());
		new DownloadedDocumentsDao(app).put(document);
		return document;
	}

	/**
	 * BaseDocumentDao and BaseDocumentHelper are used raw, so both kinds of document share one
	 * body.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void opensSendsAndDeletesNewest(int drawerPosition, BaseDocumentDao dao, BaseDocumentHelper helper,
			BaseDocument older, BaseDocument newer) throws Exception {
		MainActivity main = DrawerScreens.open(drawerPosition);
		// Rows are ordered by timestamp, newest first: 2000 comes before 1000.
		UiWait.until("the newest document first", () -> DrawerScreens.contentList(main) != null
				&& DrawerScreens.row(DrawerScreens.contentList(main), newer.displayName) == 0);
		Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		AbsListView list = DrawerScreens.contentList(main);
		assertEquals(1, DrawerScreens.row(list, older.displayName));

		DrawerScreens.click(list, 0);
		// Clicking the first row opens the newer document, whose name is shown in the text view.
		assertEquals(newer.displayName, ((TextView) fragment.getView().findViewById(R.id.text)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.send);
		// The send action goes through a chooser; the ACTION_SEND it wraps carries the provider
		// URI as EXTRA_STREAM.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The content is checked against "newest text", which both helpers give the newer
		// document.
		DocumentProvidersTest.assertServes(uri, newer.displayName, "newest text");

		shadowOf(main).clickMenuItem(R.id.open_in);
		// Open-in offers the same URI as send.
		assertEquals(uri, ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		shadowOf(main).clickMenuItem(R.id.delete);
		// The confirmation dialog lives in the fragment's child manager.
		DrawerScreens.tap(DrawerScreens.dialog(fragment.getChildFragmentManager()), R.id.btn_positive);
		assertNull(dao.get(newer.id));
		// Deleting removes the record, the document file and the preview file, but only the newer
		// document's.
		assertFalse(helper.getDocument(app, newer).exists());
		assertFalse(new File(newer.previewFilePath).exists());
		assertNotNull(dao.get(older.id));
		// The older document stays, while the deleted row is no longer listed.
		assertEquals(-1, DrawerScreens.row(list, newer.displayName));
	}

	@Test
	public void importedScreen() throws Exception {
		BaseDocument older = imported(app, "older.txt", "older text", 1000L);
		BaseDocument newer = imported(app, "newer.txt", "newest text", 2000L);
		// The imported screen is at drawer position 2.
		opensSendsAndDeletesNewest(2, new ImportedDocumentsDao(app), ImportedDocumentProvider.HELPER, older, newer);
	}

	@Test
	public void availableOfflineScreen() throws Exception {
		BaseDocument older = saved(app, "Older.txt", "older text", 1000L);
		BaseDocument newer = saved(app, "Newer.txt", "newest text", 2000L);
		// The available-offline screen is at drawer position 1.
		opensSendsAndDeletesNewest(1, new DownloadedDocumentsDao(app), DownloadedDocumentProvider.HELPER, older, newer);
	}
}
