/*
 * Robolectric tests that drive the "upload new version" flow from the preview screen through the
 * statically imported UploadDriver helpers. preview puts a text document on the server with
 * onServer, opens the account's Welcome folder, selects the document and waits for the
 * upload-new-version menu item. uploadNewVersion then picks that item, chooses the first file
 * source, answers the picker with a file from Picker.offer, types the check-in comment, confirms,
 * and runs the started UploadNewVersionService by hand. One test checks the preview and the
 * server's version history; the other deletes the document first so the upload fails, then checks
 * retry and back.
 */
package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.*;
import static org.junit.Assert.*;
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
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadNewVersionTest {

	@Test
	public void uploadsNewMajorVersionAndPreviewShowsIt() throws Exception {
		// Each test passes its own account id, so their documents are named v-nv1.txt and
		// v-nv2.txt and cannot meet on the server.
		FilesFragment files = preview("nv1");
		uploadNewVersion(files, "second words", "Reworded");

		WebView preview = files.getView().findViewById(R.id.web_view);
		// The preview shows the new text only after it reloads, so this polls until the WebView's
		// last loaded data contains the uploaded words.
		waitFor(() -> shadowOf(preview).getLastLoadDataWithBaseURL() != null
				&& shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("second words"));
		// Element 0 of the version list is taken as the newest; the document was created as a
		// major version, so a major check-in should read 2.0.
		Document latest = ((Document) onServer("/Welcome/v-nv1.txt")).getAllVersions().get(0);
		assertEquals("2.0", latest.getVersionLabel());
		assertTrue(latest.isMajorVersion());
		assertEquals("Reworded", latest.getCheckinComment());
	}

	@Test
	public void failedNewVersionOffersRetryAndBack() throws Exception {
		FilesFragment files = preview("nv2");
		FragmentActivity activity = files.getActivity();
		// Another user deletes the document meanwhile, so the new version has nowhere to go.
		onServer("/Welcome/v-nv2.txt").delete();
		uploadNewVersion(files, "refused", "Refused");
		// The failed upload surfaces as the retry/back error dialog, shown asynchronously, hence
		// the wait.
		waitFor(() -> find(activity, RetryBackErrorDialogFragment.class) != null);

		// The positive button retries, which starts the service again; started services only run
		// when runStartedService executes them.
		find(activity, RetryBackErrorDialogFragment.class).getView().findViewById(R.id.btn_positive).performClick();
		runStartedService(UploadNewVersionService.class);
		// The document is still deleted, so the retry fails and the same dialog comes back.
		waitFor(() -> find(activity, RetryBackErrorDialogFragment.class) != null);
		// The negative button gives up; afterwards no queued upload may remain in the dao.
		find(activity, RetryBackErrorDialogFragment.class).getView().findViewById(R.id.btn_negative).performClick();
		idle();
		assertTrue(new NewVersionUploadDao(activity).asList().isEmpty());
		File staged = new File(activity.getFilesDir(), "upload_new_version");
		// Passes whether the staging directory was removed or only emptied.
		assertFalse(staged.exists() && staged.list().length > 0);
	}

	/** Opens the account and previews v-<account>.txt, which another user has put in the folder. */
	private static FilesFragment preview(String account) throws Exception {
		String name = "v-" + account + ".txt";
		((Folder) onServer("/Welcome")).createDocument(Map.of("cmis:objectTypeId", "cmis:document", "cmis:name", name),
				new ContentStreamImpl(name, "text/plain", "first words"), VersioningState.MAJOR);
		// Opens the account and clicks the document so it is previewed.
		FilesFragment files = openWelcome(account);
		click(files, name);
		// uploadNewVersion clicks this menu item, so the helper returns only once the item is
		// visible.
		waitFor(() -> shadowOf(files.getActivity()).getOptionsMenu().findItem(R.id.upload_new_version).isVisible());
		return files;
	}

	/** Upload new version from another app's file, with the comment, and lets the service run. */
	private static void uploadNewVersion(FilesFragment files, String content, String comment) throws Exception {
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.upload_new_version);
		// Index 0 of ChooseFileSourceFragment is the source that starts another activity for a
		// result.
		choose(activity, ChooseFileSourceFragment.class, 0);
		// Takes the intent the chooser launched and delivers RESULT_OK with a URI offering new.txt
		// holding the given bytes, as if the other app had returned it.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Picker.offer("new.txt", content.getBytes(), "text/plain")));
		// The comment dialog appears only after the picked file is handled, which may happen off
		// the main thread.
		waitFor(() -> find(activity, UploadNewVersionDialogFragment.class) != null);
		UploadNewVersionDialogFragment dialog = find(activity, UploadNewVersionDialogFragment.class);
		((EditText) dialog.getView().findViewById(R.id.new_version_comment)).setText(comment);
		dialog.getView().findViewById(R.id.btn_positive).performClick();
		// Idling the main looper lets the confirm click start the service before runStartedService
		// looks for it.
		idle();
		runStartedService(UploadNewVersionService.class);
	}
}
