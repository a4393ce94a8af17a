/*
 * Tests the upload flow in the Welcome folder's FilesFragment, using the UploadDriver helpers. A
 * file offered by Picker is picked, its properties are accepted, and UploadService runs. The tests
 * then check the progress broadcasts, notifications, row labels, toasts, the staging directory,
 * the rows in NewDocumentUploadDao and the documents on the server. Each test gives its files its
 * own suffix, so uploads to the shared Welcome folder do not collide. tearDown releases any Picker
 * gate a test left closed.
 */
package com.cymelia.docushare.android.service;

import static com.cymelia.docushare.android.fragment.UploadDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService.ProgressState.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Directory where picked files are staged before upload: it is emptied after success or cancel
	 * and keeps the file after a refused upload.
	 */
	private final File staged = new File(app.getFilesDir(), "upload");
	/**
	 * Kept in a field so tearDown can unregister it even when the test fails.
	 */
	private BroadcastReceiver receiver;

	@After
	public void tearDown() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		// Counting down releases an upload still held at the gate, and clearing the static field
		// keeps the gate from reaching the next test.
		if (Picker.gate != null) {
			Picker.gate.countDown();
			Picker.gate = null;
		}
	}

	@Test
	public void showsProgressAndNotificationsUntilTheDocumentIsUploaded() throws Exception {
		FilesFragment files = openWelcome("sv1");
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		List<Status> statuses = new ArrayList<>();
		List<String> shown = new ArrayList<>();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UploadService.ProgressState state = (UploadService.ProgressState) intent.getSerializableExtra("progress_state");
				statuses.add(state.status);
				if (state.status == Status.UPLOADING) {
					// The per-upload notification is found through the broadcast's "id" extra, and
					// the foreground notification through its fixed id.
					shown.add(text(shadowOf(notifications).getNotification(intent.getIntExtra("id", 0))));
					shown.add(text(shadowOf(notifications).getNotification(NotificationId.UPLOAD_SERVICE_FOREGROUND.id)));
					shown.add(((TextView) row(files, "p-sv1.txt").findViewById(R.id.progress_label)).getText().toString());
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(UploadService.ACTION_UPLOAD_PROGRESS));
		UploadService service = uploadOne(files, Picker.offer("p-sv1.txt", new byte[3000], "text/plain"));
		// shown returns non-null once the uploaded row is displayed, which marks the end of the
		// upload.
		waitFor(() -> shown(files, "p-sv1.txt") != null);

		assertEquals(Status.PENDING, statuses.get(0));
		assertTrue(statuses.containsAll(Arrays.asList(Status.PREPARING, Status.UPLOADING, Status.FINISHING)));
		assertEquals(Status.DONE, statuses.get(statuses.size() - 1));
		// The last three entries come from the final UPLOADING broadcast: 3000 bytes are shown as
		// "3.0 kB / 3.0 kB" in the upload notification, the foreground summary counts one
		// document, and the row label shows "3.0 kB".
		assertEquals(Arrays.asList("3.0 kB / 3.0 kB", "Uploading 1 document", "3.0 kB"), shown.subList(shown.size() - 3, shown.size()));
		assertEquals("p-sv1.txt has been uploaded.", ShadowToast.getTextOfLatestToast());
		// Every notification, the foreground one included, is gone once the service has stopped.
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, staged.list().length);
	}

	@Test
	public void cancelOfRunningUploadLeavesNothingBehind() throws Exception {
		FilesFragment files = openWelcome("sv2");
		pickForUpload(files, Picker.offer("c-sv2.txt", new byte[3000], "text/plain"));
		// Picking and accepting queue the upload without starting the service.
		acceptProperties(files);
		// The gate is set before the service starts, so Picker holds the upload partway through.
		Picker.gate = new CountDownLatch(1);
		UploadService service = runStartedService(UploadService.class);
		// Waits up to 20 s for Picker to signal that the upload has reached the gate, so the
		// cancel hits a running upload.
		assertTrue(Picker.waiting.tryAcquire(20, TimeUnit.SECONDS));
		row(files, "c-sv2.txt").findViewById(R.id.cancel_btn).performClick();
		assertFalse(names(files).contains("c-sv2.txt"));
		// Releases the held upload so that the service can see the cancel and stop.
		Picker.gate.countDown();
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		assertTrue(new NewDocumentUploadDao(app).asList().isEmpty());
		assertEquals(0, staged.list().length);
		assertFalse(exists("/Welcome/c-sv2.txt"));
	}

	@Test
	public void refusedUploadIsKeptAsFailed() throws Exception {
		FilesFragment files = openWelcome("sv3");
		// Readme.txt already exists in Welcome, so the server refuses this upload.
		uploadOne(files, Picker.offer("Readme.txt", "clash".getBytes(), "text/plain"));
		waitFor(() -> failed().size() == 1);

		NewDocumentUpload upload = failed().get(0);
		assertEquals(Status.FAILED, upload.progressState.status);
		assertEquals(View.VISIBLE, row(files, "Readme.txt").findViewById(R.id.failed_upload_tag).getVisibility());
		assertEquals(View.VISIBLE, row(files, "Readme.txt").findViewById(R.id.retry_btn).getVisibility());
		assertEquals("Uploading Readme.txt failed.", ShadowToast.getTextOfLatestToast());
		// The staged file is kept under the upload's own file name so that a retry can send it
		// again.
		assertTrue(new File(staged, upload.getUploadFileName()).exists());
		// The drawer counter counts the one failed upload.
		assertEquals("1", drawerCounter(files.getActivity()));
	}

	@Test
	public void restartResumesOnlyUnfinishedUploads() throws Exception {
		FilesFragment files = openWelcome("sv4");
		// The process ends before the service runs: both uploads stay pending.
		pickForUpload(files, Picker.offer("Readme.txt", "clash".getBytes(), null), Picker.offer("r-sv4.txt", "resumed".getBytes(), null));
		// Both uploads must be stored before the simulated process restart.
		waitFor(() -> new NewDocumentUploadDao(app).asList().size() == 2);

		restart();
		// After the restart Readme.txt fails and r-sv4.txt is uploaded and removed, which leaves
		// exactly one stored upload and it is the failed one.
		waitFor(() -> failed().size() == 1 && new NewDocumentUploadDao(app).asList().size() == 1);
		assertTrue(exists("/Welcome/r-sv4.txt"));
		// A failed upload waits for the user's retry.
		assertTrue(shadowOf(restart()).isStoppedBySelf());
		assertEquals(Status.FAILED, failed().get(0).progressState.status);
	}

	@Test
	public void mimeTypeIsTheProvidersElseDetectedFromContent() throws Exception {
		FilesFragment files = openWelcome("sv5");
		// The first file keeps the provider's type although its content is plain text; the second
		// has no type, and its content starts with a PDF header, so it must be detected as
		// application/pdf.
		pickForUpload(files, Picker.offer("m-sv5.txt", "plain words".getBytes(), "application/x-minutes"),
				Picker.offer("m-sv5.bin", "%PDF-1.4\n%\u00e2\u00e3\n1 0 obj\n".getBytes(), null));
		runStartedService(UploadService.class);
		waitFor(() -> shown(files, "m-sv5.txt") != null && shown(files, "m-sv5.bin") != null);

		assertEquals("application/x-minutes", ((Document) onServer("/Welcome/m-sv5.txt")).getContentStreamMimeType());
		assertEquals("application/pdf", ((Document) onServer("/Welcome/m-sv5.bin")).getContentStreamMimeType());
	}

	/** The system restarts the service after the process ended. */
	private static UploadService restart() {
		// create() runs onCreate, as the system does when it recreates the service.
		UploadService service = Robolectric.buildService(UploadService.class).create().get();
		// A null intent is what the system passes to a sticky service it restarts after the
		// process ended; 2 is the start id.
		service.onStartCommand(null, 0, 2);
		return service;
	}

	private List<NewDocumentUpload> failed() {
		// failedOnce marks uploads that have failed at least once, which is the state the retry
		// button acts on.
		return new NewDocumentUploadDao(app).asList().stream().filter(upload -> upload.failedOnce).collect(Collectors.toList());
	}

	private static boolean exists(String path) throws Exception {
		try {
			// onServer throws CmisObjectNotFoundException for a missing path, which counts as
			// absent.
			return onServer(path) != null;
		} catch (CmisObjectNotFoundException e) {
			return false;
		}
	}

	private static String text(Notification notification) {
		// String.valueOf turns a missing text into "null" rather than throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
