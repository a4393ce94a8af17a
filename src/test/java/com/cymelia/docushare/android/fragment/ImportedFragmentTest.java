package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.FileProviderRoots;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.ImportDocumentActivityTest;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;
import com.cymelia.docushare.android.task.ImportDocumentTask;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportedFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetFileProviderRoots() throws Exception {
		FileProviderRoots.forget();
	}

	@Test
	public void listsOpensSendsAndDeletesImportedDocuments() throws Exception {
		ImportedDocument imported = new ImportDocumentTask().execute(new ImportDocumentParam(
				ImportDocumentActivityTest.sharedFile(app, "report.txt", "quarterly"), "text/plain", 1000L, app))
				.get().data;

		MainActivity main = DrawerScreens.open(2);
		ImportedFragment fragment = (ImportedFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("report.txt", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());

		DrawerScreens.click(list, 0);
		assertEquals("report.txt", ((TextView) fragment.getView().findViewById(R.id.text)).getText().toString());

		shadowOf(main).clickMenuItem(R.id.send);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("quarterly", new String(ByteStreams.toByteArray(app.getContentResolver().openInputStream(uri)), Charsets.UTF_8));

		shadowOf(main).clickMenuItem(R.id.open_in);
		Intent view = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData());

		shadowOf(main).clickMenuItem(R.id.delete);
		DrawerScreens.tap(DrawerScreens.dialog(fragment.getChildFragmentManager()), R.id.btn_positive);
		assertTrue(new ImportedDocumentsDao(app).asList().isEmpty());
		assertFalse(ImportedDocumentProvider.HELPER.getDocument(app, imported).exists());
		assertFalse(new File(imported.previewFilePath).exists());
		assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
	}
}
