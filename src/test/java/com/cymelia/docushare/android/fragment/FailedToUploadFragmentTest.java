package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.content;
import static com.cymelia.docushare.android.fragment.UploadDriver.drawerCounter;
import static com.cymelia.docushare.android.fragment.UploadDriver.find;
import static com.cymelia.docushare.android.fragment.UploadDriver.idle;
import static com.cymelia.docushare.android.fragment.UploadDriver.menu;
import static com.cymelia.docushare.android.fragment.UploadDriver.names;
import static com.cymelia.docushare.android.fragment.UploadDriver.onServer;
import static com.cymelia.docushare.android.fragment.UploadDriver.openAccount;
import static com.cymelia.docushare.android.fragment.UploadDriver.openFolder;
import static com.cymelia.docushare.android.fragment.UploadDriver.pickForUpload;
import static com.cymelia.docushare.android.fragment.UploadDriver.runStartedService;
import static com.cymelia.docushare.android.fragment.UploadDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.DiscardAllFailedUploadsConfirmationDialog;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.service.UploadService;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FailedToUploadFragmentTest {

	@Test
	public void retriesOneThenAllAndLeavesWhenNoneIsLeft() throws Exception {
		FragmentActivity activity = failTwo("fu1", "x-fu1.txt", "y-fu1.txt");
		ListView failed = openFailedUploads(activity);

		onServer("/Welcome/x-fu1.txt").delete();
		row(failed, "x-fu1.txt").findViewById(R.id.retry_btn).performClick();
		runStartedService(UploadService.class);
		waitFor(() -> failed.getAdapter().getCount() == 1);
		assertEquals("mine 1", content("/Welcome/x-fu1.txt"));
		assertEquals("1", drawerCounter(activity));

		onServer("/Welcome/y-fu1.txt").delete();
		menu(activity, R.id.retry_failed_downloads);
		runStartedService(UploadService.class);
		waitFor(() -> find(activity, FailedToUploadFragment.class) == null);
		assertTrue(shownFirst(activity));
		assertEquals("mine 2", content("/Welcome/y-fu1.txt"));
		assertNull(drawerCounter(activity));
	}

	@Test
	public void discardsOneThenAllAfterConfirmation() throws Exception {
		FragmentActivity activity = failTwo("fu2", "x-fu2.txt", "y-fu2.txt");
		ListView failed = openFailedUploads(activity);
		NewDocumentUpload first = (NewDocumentUpload) failed.getAdapter().getItem(0);
		File staged = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "upload"), first.getUploadFileName());
		assertTrue(staged.exists());

		row(failed, first.documentName).findViewById(R.id.cancel_btn).performClick();
		idle();
		assertEquals(1, failed.getAdapter().getCount());
		assertFalse(staged.exists());
		assertEquals("1", drawerCounter(activity));

		menu(activity, R.id.discard_all_failed_downloads);
		assertEquals(1, failed.getAdapter().getCount());
		find(activity, DiscardAllFailedUploadsConfirmationDialog.class).getView().findViewById(R.id.btn_positive).performClick();
		idle();
		assertTrue(shownFirst(activity));
		assertNull(drawerCounter(activity));
	}

	/** Uploads two documents that another user's documents of the same names make the server refuse. */
	private static FragmentActivity failTwo(String account, String... names) throws Exception {
		Folder welcome = (Folder) onServer("/Welcome");
		for (String name : names) {
			Map<String, Object> properties = new HashMap<>();
			properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
			properties.put(PropertyIds.NAME, name);
			welcome.createDocument(properties, new ContentStreamImpl(name, "text/plain", "theirs"), VersioningState.MAJOR);
		}
		FilesFragment files = openAccount(account);
		openFolder(files, "Welcome", "Readme.txt");
		pickForUpload(files, PickerProvider.offer(names[0], "mine 1".getBytes(), null), PickerProvider.offer(names[1], "mine 2".getBytes(), null));
		waitFor(() -> names(files).containsAll(Arrays.asList(names)));
		runStartedService(UploadService.class);
		waitFor(() -> "2".equals(drawerCounter(files.getActivity())));
		return files.getActivity();
	}

	/** Whether the drawer's first item shows again, here the account's files it showed before. */
	private static boolean shownFirst(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FilesFragment;
	}

	private static ListView openFailedUploads(FragmentActivity activity) {
		ListView drawer = activity.findViewById(R.id.drawer_menu);
		drawer.performItemClick(null, 9, 9);
		idle();
		ListView failed = (ListView) find(activity, FailedToUploadFragment.class).getView();
		assertEquals(2, failed.getAdapter().getCount());
		return failed;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((NewDocumentUpload) list.getAdapter().getItem(i)).documentName.equals(name)) {
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("no row " + name);
	}
}
