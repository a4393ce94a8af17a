package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.FileProviderRoots;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvailableOfflineFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetFileProviderRoots() throws Exception {
		FileProviderRoots.forget();
	}

	/** A document as DownloadService leaves it: the file, its preview and the record. */
	public static DownloadedDocument saved(Application app, String fileName, String name, String text) throws Exception {
		File file = DownloadedDocumentProvider.HELPER.getDocument(app, fileName);
		Files.asCharSink(file, Charsets.UTF_8).write(text);
		File preview = DownloadedDocumentProvider.HELPER.getDocument(app, "preview_" + fileName);
		Files.asCharSink(preview, Charsets.UTF_8).write("<pre>" + text + "</pre>");
		DownloadedDocument document = new DownloadedDocument(fileName, fileName, name, "text/plain",
				System.currentTimeMillis(), text.length(), name, preview.getAbsolutePath());
		new DownloadedDocumentsDao(app).put(document);
		return document;
	}

	@Test
	public void listsOpensSendsAndDeletesOfflineDocuments() throws Exception {
		DownloadedDocument document = saved(app, "1000_300000", "Minutes.txt", "minutes of the meeting");

		MainActivity main = DrawerScreens.open(1);
		AvailableOfflineFragment fragment = (AvailableOfflineFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.main_content);
		AbsListView list = DrawerScreens.list(fragment.getView());
		DrawerScreens.click(list, DrawerScreens.row(list, "Minutes.txt"));
		assertEquals("Minutes.txt", ((TextView) fragment.getView().findViewById(R.id.text)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.send);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("minutes of the meeting",
				new String(ByteStreams.toByteArray(app.getContentResolver().openInputStream(uri)), Charsets.UTF_8));

		shadowOf(main).clickMenuItem(R.id.open_in);
		Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData());

		shadowOf(main).clickMenuItem(R.id.delete);
		DrawerScreens.tap(DrawerScreens.dialog(fragment.getChildFragmentManager()), R.id.btn_positive);
		assertTrue(new DownloadedDocumentsDao(app).asList().isEmpty());
		assertFalse(DownloadedDocumentProvider.HELPER.getDocument(app, document).exists());
		assertFalse(new File(document.previewFilePath).exists());
		assertEquals(-1, DrawerScreens.row(list, "Minutes.txt"));
	}
}
