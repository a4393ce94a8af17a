package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.DiscardAllFailedUploadsConfirmationDialog;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.service.UploadService;

import java.io.File;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FailedToUploadFragmentTest {

	@Test
	public void retriesOneThenAllAndLeavesWhenNoneIsLeft() throws Exception {
		// fu1 names both the account and the files, x-fu1.txt and y-fu1.txt.
		FragmentActivity activity = failTwo("fu1");
		ListView failed = openFailedUploads(activity);

		// Deleting the blocking document frees the name so the retry can succeed.
		onServer("/Welcome/x-fu1.txt").delete();
		row(failed, "x-fu1.txt").findViewById(R.id.retry_btn).performClick();
		runStartedService(UploadService.class);
		// The retried row leaves the list once its upload succeeds, and the drawer counter drops
		// to 1.
		waitFor(() -> failed.getCount() == 1);
		assertEquals("mine x-fu1.txt", content("/Welcome/x-fu1.txt"));
		assertEquals("1", drawerCounter(activity));

		onServer("/Welcome/y-fu1.txt").delete();
		menu(activity, R.id.retry_failed_downloads);
		runStartedService(UploadService.class);
		waitFor(() -> find(activity, FailedToUploadFragment.class) == null);
		assertEquals("mine y-fu1.txt", content("/Welcome/y-fu1.txt"));
		// With no failed upload left, the screen closes itself, the main content returns to the
		// files screen and the drawer counter reads null.
		assertTrue(firstDrawerItemShown(activity));
		assertNull(drawerCounter(activity));
	}

	@Test
	public void discardsOneThenAllAfterConfirmation() throws Exception {
		FragmentActivity activity = failTwo("fu2");
		ListView failed = openFailedUploads(activity);
		// Each failed upload keeps a staged copy under files/upload named by getUploadFileName;
		// discarding the upload must delete it.
		File staged = new File(new File(activity.getFilesDir(), "upload"), ((NewDocumentUpload) failed.getItemAtPosition(0)).getUploadFileName());
		assertTrue(staged.exists());

		NewDocumentUpload discarded = (NewDocumentUpload) failed.getItemAtPosition(0);
		row(failed, discarded.documentName).findViewById(R.id.cancel_btn).performClick();
		idle();
		assertEquals(1, failed.getCount());
		// A late FAILED progress broadcast for the discarded id must not bring its row back.
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(UploadService.ACTION_UPLOAD_PROGRESS).putExtra("id", discarded.id)
				.putExtra(UploadService.KEY_PROGRESS_STATE, new UploadService.ProgressState(100, 0, true, UploadService.ProgressState.Status.FAILED, null)));
		assertEquals(1, failed.getCount());
		assertFalse(staged.exists());
		assertEquals("1", drawerCounter(activity));

		// Discard all first shows a confirmation dialog, and nothing is removed until its positive
		// button is pressed.
		menu(activity, R.id.discard_all_failed_downloads);
		assertEquals(1, failed.getCount());
		find(activity, DiscardAllFailedUploadsConfirmationDialog.class).getView().findViewById(R.id.btn_positive).performClick();
		idle();
		assertTrue(firstDrawerItemShown(activity));
		assertNull(drawerCounter(activity));
	}

	/** Uploads x- and y-<account>.txt, which the server refuses: another user's documents have those names. */
	private static FragmentActivity failTwo(String account) throws Exception {
		String[] names = {"x-" + account + ".txt", "y-" + account + ".txt"};
		// Each name first gets a document with the text theirs; the app uploads mine followed by
		// the name, so the retry test can tell the two copies apart.
		for (String name : names) {
			((Folder) onServer("/Welcome")).createDocument(Map.of("cmis:objectTypeId", "cmis:document", "cmis:name", name),
					new ContentStreamImpl(name, "text/plain", "theirs"), VersioningState.MAJOR);
		}
		FilesFragment files = openWelcome(account);
		pickForUpload(files, Picker.offer(names[0], ("mine " + names[0]).getBytes(), null), Picker.offer(names[1], ("mine " + names[1]).getBytes(), null));
		runStartedService(UploadService.class);
		// Both uploads have failed once the drawer counter reads 2.
		waitFor(() -> "2".equals(drawerCounter(files.getActivity())));
		return files.getActivity();
	}

	private static ListView openFailedUploads(FragmentActivity activity) {
		ListView drawer = activity.findViewById(R.id.drawer_menu);
		// Clicks drawer position 9 directly on the real ListView; the failed uploads fragment's
		// view is itself the list.
		drawer.performItemClick(null, 9, 9);
		idle();
		ListView failed = (ListView) find(activity, FailedToUploadFragment.class).getView();
		assertEquals(2, failed.getCount());
		return failed;
	}

	/** Drawer item 0 shows again, with what it showed before: the account's files. */
	private static boolean firstDrawerItemShown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FilesFragment;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((NewDocumentUpload) list.getItemAtPosition(i)).documentName.equals(name)) {
				// Builds a fresh row from the adapter instead of looking for a laid-out child, so
				// its buttons can be clicked whether or not the row is on screen.
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row " + name);
	}
}
