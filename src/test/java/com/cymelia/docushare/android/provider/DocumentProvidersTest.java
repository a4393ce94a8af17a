/*
 * Checks that content URIs the app hands out can be read but not changed. Another app is played by
 * this app's own ContentResolver. assertServes, which is public so other tests can reuse it,
 * checks the name, size, type and text and expects delete and update to be refused.
 * assertNoWriting expects opening for writing to fail. The URIs checked are the open-in URI of a
 * previewed server document and the help asset.
 */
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
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.service.DownloadServiceTest;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app reads what the app hands out, and cannot change it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentProvidersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Robolectric runs a single app, so its own resolver stands in for the other app's.
	 */
	private static ContentResolver otherApp() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static String displayName(Uri uri, long size) {
		// A null projection asks for every column; try-with-resources closes the cursor even when
		// an assertion fails.
		try (Cursor cursor = otherApp().query(uri, null, null, null, null)) {
			cursor.moveToFirst();
			// The expected size is passed in; helpAsset passes -1, so the help URI must report -1
			// in the SIZE column.
			assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
			return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
		}
	}

	/** The uri gives the document's name, size, type and text, and refuses deleting and updating. */
	public static void assertServes(Uri uri, String name, String text) throws Exception {
		assertEquals(text, DrawerScreens.read(uri));
		// Size is compared with the character count, which matches the byte count only for
		// single-byte text such as the ASCII Readme.
		assertEquals(name, displayName(uri, text.length()));
		assertEquals("text/plain", otherApp().getType(uri));
		try {
			// The provider must throw; fail is reached only if delete returns normally.
			otherApp().delete(uri, null, null);
			fail("deleted " + uri);
		} catch (UnsupportedOperationException expected) {
		}
		try {
			otherApp().update(uri, new ContentValues(), null, null);
			fail("updated " + uri);
		} catch (UnsupportedOperationException expected) {
		}
	}

	private static void assertNoWriting(Uri uri) {
		try {
			// A provider that refuses write mode makes openOutputStream throw
			// FileNotFoundException, which is the expected outcome here.
			otherApp().openOutputStream(uri);
			fail("opened for writing " + uri);
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void openedServerDocument() throws Exception {
		MainActivity main = DownloadServiceTest.previewReadme(app);
		DrawerScreens.waitForMenuItem(main, R.id.open_in);
		shadowOf(main).clickMenuItem(R.id.open_in);
		// Open-in starts a chooser, and the actual VIEW intent travels inside it as EXTRA_INTENT.
		Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mask keeps only the two grant bits, so equality with READ means read is granted and
		// write is not.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
				view.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

		String text = DrawerScreens.read(view.getData());
		assertTrue(text.startsWith("Welcome to the document server."));
		assertServes(view.getData(), "Readme.txt", text);
		assertNoWriting(view.getData());
	}

	@Test
	public void helpAsset() throws Exception {
		Uri help = AssetsProvider.getUri(AssetsProvider.Asset.HELP);
		// Only the ending of the name is checked, so any prefix passes.
		assertTrue(displayName(help, -1).endsWith("User Guide.pdf"));
		assertEquals("application/pdf", otherApp().getType(help));
		assertTrue(DrawerScreens.read(help).length() > 0);
		assertNoWriting(help);
	}
}
