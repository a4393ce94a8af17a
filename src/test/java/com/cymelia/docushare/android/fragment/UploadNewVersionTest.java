package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.choose;
import static com.cymelia.docushare.android.fragment.UploadDriver.click;
import static com.cymelia.docushare.android.fragment.UploadDriver.find;
import static com.cymelia.docushare.android.fragment.UploadDriver.idle;
import static com.cymelia.docushare.android.fragment.UploadDriver.menu;
import static com.cymelia.docushare.android.fragment.UploadDriver.onServer;
import static com.cymelia.docushare.android.fragment.UploadDriver.openAccount;
import static com.cymelia.docushare.android.fragment.UploadDriver.openFolder;
import static com.cymelia.docushare.android.fragment.UploadDriver.runStartedService;
import static com.cymelia.docushare.android.fragment.UploadDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.EditText;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.UploadNewVersionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseFileSourceFragment;
import com.cymelia.docushare.android.fragment.dialog.error.RetryBackErrorDialogFragment;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.service.UploadNewVersionService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadNewVersionTest {

	@Test
	public void uploadsNewMajorVersionAndPreviewShowsIt() throws Exception {
		FilesFragment files = preview("nv1", "v-nv1.txt");
		uploadNewVersion(files, "second words", "Reworded");
		runStartedService(UploadNewVersionService.class);

		WebView preview = files.getView().findViewById(R.id.web_view);
		waitFor(() -> shadowOf(preview).getLastLoadDataWithBaseURL() != null
				&& shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("second words"));
		List<Document> versions = ((Document) onServer("/Welcome/v-nv1.txt")).getAllVersions();
		assertEquals("2.0", versions.get(0).getVersionLabel());
		assertTrue(versions.get(0).isMajorVersion());
		assertEquals("Reworded", versions.get(0).getCheckinComment());
	}

	@Test
	public void failedNewVersionOffersRetryAndBack() throws Exception {
		FilesFragment files = preview("nv2", "v-nv2.txt");
		// Another user deletes the document meanwhile, so the new version has nothing to go to.
		onServer("/Welcome/v-nv2.txt").delete();
		uploadNewVersion(files, "refused", "Refused");
		FragmentActivity activity = files.getActivity();
		runStartedService(UploadNewVersionService.class);
		waitFor(() -> find(activity, RetryBackErrorDialogFragment.class) != null);

		find(activity, RetryBackErrorDialogFragment.class).getView().findViewById(R.id.btn_positive).performClick();
		idle();
		runStartedService(UploadNewVersionService.class);
		waitFor(() -> find(activity, RetryBackErrorDialogFragment.class) != null);

		find(activity, RetryBackErrorDialogFragment.class).getView().findViewById(R.id.btn_negative).performClick();
		idle();
		assertTrue(new NewVersionUploadDao(activity).asList().isEmpty());
		File staged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload_new_version");
		assertFalse(staged.exists() && staged.list().length > 0);
	}

	/** Opens the account and previews a document that another user has put in the folder. */
	private static FilesFragment preview(String account, String name) throws Exception {
		Map<String, Object> properties = new HashMap<>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, name);
		((Folder) onServer("/Welcome")).createDocument(properties,
				new ContentStreamImpl(name, "text/plain", "first words"), VersioningState.MAJOR);
		FilesFragment files = openAccount(account);
		openFolder(files, "Welcome", name);
		click(files, name);
		waitFor(() -> shadowOf(files.getActivity()).getOptionsMenu().findItem(R.id.upload_new_version).isVisible());
		return files;
	}

	/** Upload new version from another app's file, with the comment. */
	private static void uploadNewVersion(FilesFragment files, String content, String comment) throws Exception {
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.upload_new_version);
		choose(activity, ChooseFileSourceFragment.class, 0);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(PickerProvider.offer("new.txt", content.getBytes(), "text/plain")));
		waitFor(() -> find(activity, UploadNewVersionDialogFragment.class) != null);
		UploadNewVersionDialogFragment dialog = find(activity, UploadNewVersionDialogFragment.class);
		((EditText) dialog.getView().findViewById(R.id.new_version_comment)).setText(comment);
		dialog.getView().findViewById(R.id.btn_positive).performClick();
		idle();
	}
}
