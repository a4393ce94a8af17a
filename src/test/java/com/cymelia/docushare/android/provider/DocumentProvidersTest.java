package com.cymelia.docushare.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.FileProviderRoots;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.ImportDocumentActivityTest;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragmentTest;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.service.DownloadServiceTest;
import com.cymelia.docushare.android.task.ImportDocumentTask;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app reads what the app hands out, and cannot change it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProvidersTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver otherApp = app.getContentResolver();

	@Before
	public void forgetFileProviderRoots() throws Exception {
		FileProviderRoots.forget();
	}

	private void assertServes(Uri uri, String name, String type, String text) throws Exception {
		try (Cursor cursor = otherApp.query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(name, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(text.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertEquals(type, otherApp.getType(uri));
		try (InputStream in = otherApp.openInputStream(uri)) {
			assertEquals(text, new String(ByteStreams.toByteArray(in), Charsets.UTF_8));
		}
		try {
			otherApp.delete(uri, null, null);
			fail("deleted " + uri);
		} catch (UnsupportedOperationException expected) {
		}
		try {
			otherApp.update(uri, new ContentValues(), null, null);
			fail("updated " + uri);
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void openedServerDocumentIsReadOnly() throws Exception {
		MainActivity main = DownloadServiceTest.previewReadme(app);
		DrawerScreens.waitForMenuItem(main, R.id.open_in);
		shadowOf(main).clickMenuItem(R.id.open_in);
		Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

		String text;
		try (InputStream in = otherApp.openInputStream(view.getData())) {
			text = new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
		}
		assertTrue(text.startsWith("Welcome to the document server."));
		assertServes(view.getData(), "Readme.txt", "text/plain", text);
		try {
			otherApp.openOutputStream(view.getData());
			fail("opened for writing");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void importedAndOfflineDocumentsAreServedByName() throws Exception {
		ImportedDocument imported = new ImportDocumentTask().execute(new ImportDocumentParam(
				ImportDocumentActivityTest.sharedFile(app, "scan.txt", "scanned"), "text/plain", 3000L, app)).get().data;
		assertServes(ImportedDocumentProvider.HELPER.getUri(app, imported), "scan.txt", "text/plain", "scanned");
		assertServes(DownloadedDocumentProvider.HELPER.getUri(app,
				AvailableOfflineFragmentTest.saved(app, "1000_300002", "Plan.txt", "the plan")), "Plan.txt", "text/plain", "the plan");
	}

	@Test
	public void helpAssetIsReadOnly() throws Exception {
		Uri help = AssetsProvider.getUri(AssetsProvider.Asset.HELP);
		try (Cursor cursor = otherApp.query(help, null, null, null, null)) {
			cursor.moveToFirst();
			assertTrue(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)).endsWith("User Guide.pdf"));
		}
		assertEquals("application/pdf", otherApp.getType(help));
		try (InputStream in = otherApp.openInputStream(help)) {
			assertTrue(ByteStreams.toByteArray(in).length > 0);
		}
		try {
			otherApp.openOutputStream(help);
			fail("opened for writing");
		} catch (FileNotFoundException expected) {
		}
	}
}
