/*
 * Tests the share-to-import screen by sending it an ACTION_SEND intent, the way another app would.
 * A readable file shared through a file provider must become exactly one imported document, with
 * its name, type, size, content and preview. The main screen is then started on drawer position 2.
 * A uri to a file that does not exist must store nothing and show an error dialog, and the
 * dialog's OK button finishes the screen.
 */
package com.cymelia.docushare.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.ProcessSingletons;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;
import com.google.common.base.Charsets;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportDocumentActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetProcessSingletons() throws Exception {
		ProcessSingletons.forget();
	}

	/** A file another app shares, as a content uri of that app's file provider. */
	public static Uri sharedFile(Application app, String name, String text) throws Exception {
		// Writes the text as UTF-8 into the cache directory and wraps the file with FileProvider.
		// getUriForFile throws if no provider with this authority is declared.
		File file = new File(app.getCacheDir(), name);
		Files.asCharSink(file, Charsets.UTF_8).write(text);
		return FileProvider.getUriForFile(app, "com.cymelia.docushare.android2.fileprovider", file);
	}

	private ImportDocumentActivity share(Uri uri, String type) {
		// Builds a single-file share: an ACTION_SEND intent with a MIME type and the content uri
		// in EXTRA_STREAM.
		Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
		return Robolectric.buildActivity(ImportDocumentActivity.class, intent).setup().get();
	}

	@Test
	public void sharedFileIsStoredWithItsNameAndTypeThenImportedScreenOpens() throws Exception {
		ImportDocumentActivity activity = share(sharedFile(app, "notes.txt", "hello offline"), "text/plain");
		// The import runs off the main thread, so the test idles the main looper until the screen
		// finishes itself.
		UiWait.until("import finished", activity::isFinishing);

		// getOnlyElement fails unless exactly one document was stored.
		ImportedDocument document = Iterables.getOnlyElement(new ImportedDocumentsDao(app).asList());
		assertEquals("notes.txt", document.displayName);
		assertEquals("text/plain", document.mimetype);
		// 13 is the UTF-8 byte length of "hello offline": 5 letters, 1 space and 7 more letters.
		assertEquals(13, document.size);
		// The content is read back through the provider's helper rather than from the shared uri,
		// so this checks the copy the import kept.
		assertEquals("hello offline", Files.asCharSource(ImportedDocumentProvider.HELPER.getDocument(app, document), Charsets.UTF_8).read());
		assertTrue(new File(document.previewFilePath).exists());

		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Drawer position 2 is the imported documents screen, as MainActivityTest also shows.
		assertEquals(2, main.getIntExtra(MainActivity.KEY_DRAWER_MENU_POSITION, -1));
	}

	@Test
	public void unreadableSharedFileEndsInErrorDialogAndStops() throws Exception {
		// A plain file uri to a name that was never written, so reading it fails.
		ImportDocumentActivity activity = share(Uri.fromFile(new File(app.getCacheDir(), "gone.txt")), "text/plain");
		UiWait.until("error dialog", () -> DrawerScreens.dialog(activity.getSupportFragmentManager()) != null);
		DialogFragment dialog = DrawerScreens.dialog(activity.getSupportFragmentManager());
		// Only the dialog's title is checked: it must be the import title.
		assertEquals(app.getString(R.string.import_to_docushare), ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
		assertTrue(new ImportedDocumentsDao(app).asList().isEmpty());

		DrawerScreens.tap(dialog, R.id.btn_positive);
		// The dialog's OK button is what ends the screen.
		assertTrue(activity.isFinishing());
	}
}
