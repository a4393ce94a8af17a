package com.cymelia.docushare.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.AbsListView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.ProcessSingletons;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.fragment.LocalDocumentScreensTest;
import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;
import com.cymelia.docushare.android.service.UploadService;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.param.LoginTaskParam;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.util.ArrayList;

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

	/**
	 * JUnit creates a new test instance for every test, so this is always the application of the
	 * test that is running.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetProcessSingletons() throws Exception {
		// Runs before each test, so no test starts with what an earlier test left in
		// ProcessSingletons.
		ProcessSingletons.forget();
	}

	/** From the Welcome folder's upload menu, chooses the source at the index and returns the picker it starts. */
	private Intent chooseUploadSource(MainActivity main, int index) throws Exception {
		DrawerScreens.openRow(main, "Welcome");
		// The upload item appears only once the folder's menu is built, so the test waits for it
		// before clicking.
		DrawerScreens.waitForMenuItem(main, R.id.upload);
		shadowOf(main).clickMenuItem(R.id.upload);
		DialogFragment sources = DrawerScreens.dialog(main.getSupportFragmentManager());
		// The index selects a row of the sources dialog's list: the tests pass 1 for imported
		// documents and 2 for offline documents.
		DrawerScreens.click(DrawerScreens.list(sources.getDialog().getWindow().getDecorView()), index);
		// The picker is started for result, so its intent comes from the for-result queue; the
		// caller needs that intent again to hand the result back through receiveResult.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** Taps the document in the picker and returns the picker's result. */
	private Intent pick(Class<? extends Activity> pickerClass, Intent pick, final String name) throws Exception {
		final Activity picker = Robolectric.buildActivity(pickerClass, pick).setup().get();
		// The picker fills its list asynchronously, so the test polls until row gives a
		// non-negative index for the name.
		UiWait.until("picker list", () -> DrawerScreens.row(DrawerScreens.list(picker.getWindow().getDecorView()), name) >= 0);
		AbsListView list = DrawerScreens.list(picker.getWindow().getDecorView());
		DrawerScreens.click(list, DrawerScreens.row(list, name));
		// A tap on a row must both set RESULT_OK and finish the picker; the result intent carries
		// the choice.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		return shadowOf(picker).getResultIntent();
	}

	@Test
	public void pickedImportedDocumentIsUploaded() throws Exception {
		LocalDocumentScreensTest.imported(app, "picked.txt", "picked for upload", 2000L);
		MainActivity main = DrawerScreens.openStandInAccount(app);
		Intent picker = chooseUploadSource(main, 1);
		// Delivers the picker's result to the main screen as if the picker had returned it.
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, pick(ImportedDocumentPickActivity.class, picker, "picked.txt"));

		// The properties dialog belongs to the fragment in the main content area, so it is looked
		// up in that fragment's child manager rather than the activity's.
		FragmentManager files = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getChildFragmentManager();
		UiWait.until("properties dialog", () -> DrawerScreens.dialog(files) != null);
		DrawerScreens.tap(DrawerScreens.dialog(files), R.id.btn_positive);
		// Pressing the positive button only starts UploadService; the service is run here so that
		// the upload actually happens.
		DrawerScreens.runStartedService(app, UploadService.class);

		// A separate login under another account id gives its own session, which reads the server
		// apart from the screen under test.
		Session session = new LoginTask(app).execute(new LoginTaskParam(StandInServer.account("check", "PASSWORD_PLACEHOLDER"), app)).get().data.session;
		// The upload runs on other threads, so the path is polled until it exists.
		UiWait.until("uploaded", () -> session.existsPath("/Welcome/picked.txt"));
		Document uploaded = (Document) session.getObjectByPath("/Welcome/picked.txt");
		assertEquals("picked for upload", new String(ByteStreams.toByteArray(uploaded.getContentStream().getStream()), Charsets.UTF_8));
		uploaded.delete();
	}

	@Test
	public void offlineDocumentPickerReturnsTheOfflineFile() throws Exception {
		LocalDocumentScreensTest.saved(app, "Offline.txt", "kept offline", 1000L);
		MainActivity main = DrawerScreens.openStandInAccount(app);
		Intent picker = chooseUploadSource(main, 2);
		// Index 2 must start the offline picker, because the rest of the test builds that class.
		assertEquals(AvailableOfflineDocumentPickActivity.class.getName(), picker.getComponent().getClassName());

		// The offline picker returns its content uris as a list extra; only the first one is read.
		ArrayList<Uri> uris = pick(AvailableOfflineDocumentPickActivity.class, picker, "Offline.txt")
				.getParcelableArrayListExtra(BaseDocumentPickFragment.KEY_URIS);
		assertEquals("kept offline", DrawerScreens.read(uris.get(0)));
	}
}
