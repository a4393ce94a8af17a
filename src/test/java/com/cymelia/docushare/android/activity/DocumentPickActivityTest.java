package com.cymelia.docushare.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.FileProviderRoots;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.WaitUntil;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.service.UploadService;
import com.cymelia.docushare.android.task.ImportDocumentTask;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;
import com.cymelia.docushare.android.task.param.LoginTaskParam;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetFileProviderRoots() throws Exception {
		FileProviderRoots.forget();
	}

	@Test
	public void pickedImportedDocumentIsUploaded() throws Exception {
		new ImportDocumentTask().execute(new ImportDocumentParam(
				ImportDocumentActivityTest.sharedFile(app, "picked.txt", "picked for upload"), "text/plain", 2000L, app)).get();
		final MainActivity main = DrawerScreens.openStandInAccount(app);
		DrawerScreens.openRow(main, "Welcome");
		DrawerScreens.waitForMenuItem(main, R.id.upload);
		shadowOf(main).clickMenuItem(R.id.upload);
		DialogFragment sources = DrawerScreens.dialog(main.getSupportFragmentManager());
		DrawerScreens.click(DrawerScreens.list(sources.getDialog().getWindow().getDecorView()), 1);

		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		final ImportedDocumentPickActivity picker = Robolectric.buildActivity(ImportedDocumentPickActivity.class, pick).setup().get();
		WaitUntil.holds("picker list", () -> DrawerScreens.row(DrawerScreens.list(picker.getWindow().getDecorView()), "picked.txt") >= 0);
		AbsListView list = DrawerScreens.list(picker.getWindow().getDecorView());
		DrawerScreens.click(list, DrawerScreens.row(list, "picked.txt"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		final Fragment files = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
		WaitUntil.holds("properties dialog", () -> DrawerScreens.dialog(files.getChildFragmentManager()) != null);
		DrawerScreens.tap(DrawerScreens.dialog(files.getChildFragmentManager()), R.id.btn_positive);
		Robolectric.buildService(UploadService.class, DrawerScreens.startedService(app, UploadService.class)).create().startCommand(0, 1);

		final Session session = new LoginTask(app).execute(new LoginTaskParam(StandInServer.account("check", "PASSWORD_PLACEHOLDER"), app)).get().data.session;
		WaitUntil.holds("uploaded", () -> session.existsPath("/Welcome/picked.txt"));
		Document uploaded = (Document) session.getObjectByPath("/Welcome/picked.txt");
		assertEquals("picked for upload", new String(ByteStreams.toByteArray(uploaded.getContentStream().getStream()), Charsets.UTF_8));
	}
}
