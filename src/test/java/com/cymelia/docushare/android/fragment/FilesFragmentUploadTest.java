/*
 * Robolectric tests of uploading from the files screen: picked documents, a camera photo, a camera
 * video, and audio recorded inside the properties dialog. Each test opens the Welcome folder of
 * its own account, then fills and accepts UploadDocumentPropertiesDialogFragment. It runs the
 * started UploadService by hand with runStartedService and waits for the uploaded row. Finally it
 * reads the document back from the server through onServer and content. The Microphone shadow
 * makes MediaRecorder.stop leave bytes in the output file, so a recording has content to upload.
 */
package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.UploadDocumentPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.CreateMediaDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * NATIVE graphics mode makes Bitmap compress and decode work on real pixels, which the photo
 * resize check needs. The Config registers Microphone for MediaRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FilesFragmentUploadTest.Microphone.class)
public class FilesFragmentUploadTest {

	/** Plays the device's recorder: what it records is in the output file once it stops. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// The parent stop runs first, so the recorder's own state changes before the file is
			// written.
			super.stop();
			// Writes to the path the app set as the recorder output, overwriting it.
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				// ISO-8859-1 turns each character into exactly one byte.
				out.write("#!AMR\n<H\u00f5\u001f\u0096fy\u00e1".getBytes("ISO-8859-1"));
			} catch (Exception e) {
				// A write failure fails the test here instead of leaving an empty recording.
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void uploadsPickedDocumentWithEnteredTypeAndProperties() throws Exception {
		FilesFragment files = openWelcome("up1");
		// A single pick opens the properties dialog, whose Name defaults to the offered file name.
		pickForUpload(files, Picker.offer("notes-up1.txt", "Minutes".getBytes(), "text/plain"));
		UploadDocumentPropertiesDialogFragment dialog = dialog(files.getActivity());
		View ok = dialog.getView().findViewById(R.id.btn_positive);
		EditText name = text(dialog, PropertyIds.NAME);
		assertEquals("notes-up1.txt", name.getText().toString());
		// The OK button follows the Name field: disabled while it is empty, enabled once it has
		// text.
		name.setText("");
		assertFalse(ok.isEnabled());
		name.setText("Minutes up1");
		assertTrue(ok.isEnabled());
		Spinner type = row(dialog, PropertyIds.OBJECT_TYPE_ID).findViewById(R.id.spinner);
		// There is no break, so if several choices read "URL", the last one is selected.
		for (int i = 0; i < type.getCount(); i++) {
			if (((Choice<?>) type.getItemAtPosition(i)).getDisplayName().equals("URL")) {
				type.setSelection(i);
			}
		}
		// Changing the type replaces the dialog with a new instance, so the test waits until the
		// one found differs from the old one.
		waitFor(() -> find(files.getActivity(), UploadDocumentPropertiesDialogFragment.class) != dialog);
		UploadDocumentPropertiesDialogFragment urlDialog = dialog(files.getActivity());
		// The typed name carries over into the new dialog.
		assertEquals("Minutes up1", text(urlDialog, PropertyIds.NAME).getText().toString());
		// ds:summary$STRING is looked up only after all properties are shown.
		urlDialog.getView().findViewById(R.id.btn_show_all_properties).performClick();
		text(urlDialog, "ds:summary$STRING").setText("Weekly meeting");
		text(urlDialog, "ds:url$URL").setText("http://example.org/minutes");
		urlDialog.getView().findViewById(R.id.btn_positive).performClick();
		idle();
		// The row is listed right after accepting, before the service has uploaded anything.
		assertTrue(names(files).contains("Minutes up1"));

		runStartedService(UploadService.class);
		waitFor(() -> shown(files, "Minutes up1") != null);
		// The document on the server has the URL type and both entered properties, along with the
		// picked bytes as content.
		Document document = (Document) onServer("/Welcome/Minutes up1");
		assertEquals("ds:URL", document.getType().getId());
		assertEquals("Weekly meeting", document.getPropertyValue("ds:summary$STRING"));
		assertEquals("http://example.org/minutes", document.getPropertyValue("ds:url$URL"));
		assertEquals("Minutes", content("/Welcome/Minutes up1"));
	}

	@Test
	public void uploadsEachOfSeveralPickedDocuments() throws Exception {
		FilesFragment files = openWelcome("up2");
		// The second pick offers a null MIME type, yet it is uploaded as well.
		pickForUpload(files, Picker.offer("a-up2.txt", "first".getBytes(), "text/plain"), Picker.offer("b-up2.txt", "second".getBytes(), null));
		// No dialog is accepted in this test; both names appear after the pick.
		waitFor(() -> names(files).containsAll(Arrays.asList("a-up2.txt", "b-up2.txt")));
		runStartedService(UploadService.class);
		waitFor(() -> shown(files, "a-up2.txt") != null && shown(files, "b-up2.txt") != null);
		assertEquals("first", content("/Welcome/a-up2.txt"));
		assertEquals("second", content("/Welcome/b-up2.txt"));
	}

	@Test
	public void uploadsPhotoFromCameraResizedAsChosen() throws Exception {
		FilesFragment files = openWelcome("up3");
		// Media choice 0 must start an ACTION_IMAGE_CAPTURE activity.
		FragmentActivity activity = capture(files, 0, MediaStore.ACTION_IMAGE_CAPTURE);
		// Takes the intent that capture only peeked at.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Plays the camera: a 400×200 JPEG is written to the URI the app passed in EXTRA_OUTPUT.
		try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, because the photo is already at the output URI.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		UploadDocumentPropertiesDialogFragment dialog = dialog(activity);
		// The rows above the properties: the photo's preview, then the size choice.
		TableLayout table = dialog.getView().findViewById(R.id.root);
		((Spinner) ((ViewGroup) table.getChildAt(1)).getChildAt(0)).setSelection(2);
		String name = upload(dialog);

		waitFor(() -> shown(files, name) != null);
		Document photo = (Document) onServer("/Welcome/" + name);
		assertEquals(name + ".jpg", photo.getContentStreamFileName());
		assertEquals("image/jpeg", photo.getContentStreamMimeType());
		try (InputStream in = photo.getContentStream().getStream()) {
			// From the 400-pixel-wide bitmap, the third size choice yields an image 200 pixels
			// wide.
			assertEquals(200, BitmapFactory.decodeStream(in).getWidth());
		}
	}

	@Test
	public void uploadsVideoFromVideoCamera() throws Exception {
		FilesFragment files = openWelcome("up4");
		// Media choice 1 must start an ACTION_VIDEO_CAPTURE activity.
		FragmentActivity activity = capture(files, 1, MediaStore.ACTION_VIDEO_CAPTURE);
		// The test compares none of these bytes; it checks only the stored name suffix and MIME
		// type.
		Uri video = Picker.offer("VID_up4.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, "video/mp4");
		// Unlike the photo, the video comes back as the result intent's data URI.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(video));
		String name = upload(dialog(activity));

		waitFor(() -> shown(files, name) != null);
		Document document = (Document) onServer("/Welcome/" + name);
		assertEquals(name + ".mp4", document.getContentStreamFileName());
		assertEquals("video/mp4", document.getContentStreamMimeType());
	}

	@Test
	public void uploadsAudioRecordedInPropertiesDialog() throws Exception {
		FilesFragment files = openWelcome("up5");
		// Media choice 2 starts no other app; the properties dialog opens directly with a recorder
		// row.
		UploadDocumentPropertiesDialogFragment dialog = dialog(capture(files, 2, null));
		View ok = dialog.getView().findViewById(R.id.btn_positive);
		// The row above the properties: record, play and the timer.
		View record = ((ViewGroup) ((TableLayout) dialog.getView().findViewById(R.id.root)).getChildAt(0)).getChildAt(0);
		// OK stays disabled before recording starts and while it runs.
		assertFalse(ok.isEnabled());
		record.performClick();
		assertFalse(ok.isEnabled());
		// The second click stops recording, which runs Microphone.stop and fills the file, so OK
		// becomes enabled.
		record.performClick();
		assertTrue(ok.isEnabled());
		String name = upload(dialog);

		waitFor(() -> shown(files, name) != null);
		assertEquals("audio/amr", ((Document) onServer("/Welcome/" + name)).getContentStreamMimeType());
		// Once uploaded, no file remains in the tmp_audio directory.
		assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "tmp_audio").list().length);
	}

	/** Create media menu and the media type; checks the app that it asks to capture, if any. */
	private static FragmentActivity capture(FilesFragment files, int mediaType, String action) {
		// Opens the create media menu and picks the item at mediaType.
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.create_media);
		choose(activity, CreateMediaDialogFragment.class, mediaType);
		if (action != null) {
			// Peeking leaves the started intent in place, so callers can still take it and reply
			// to it.
			assertEquals(action, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		}
		return activity;
	}

	private static UploadDocumentPropertiesDialogFragment dialog(FragmentActivity activity) {
		// Waits because the dialog appears only after the capture result or the menu choice has
		// been handled.
		waitFor(() -> find(activity, UploadDocumentPropertiesDialogFragment.class) != null);
		return find(activity, UploadDocumentPropertiesDialogFragment.class);
	}

	/** Accepts the dialog with the name it offers, lets the upload run and gives the name. */
	private static String upload(UploadDocumentPropertiesDialogFragment dialog) {
		// The name is read before accepting, while the dialog still holds its rows.
		String name = text(dialog, PropertyIds.NAME).getText().toString();
		dialog.getView().findViewById(R.id.btn_positive).performClick();
		// idle lets the accept finish on the main looper before the started service is run.
		idle();
		runStartedService(UploadService.class);
		return name;
	}

	private static EditText text(UploadDocumentPropertiesDialogFragment dialog, String propertyId) {
		return row(dialog, propertyId).findViewById(R.id.text);
	}

	/**
	 * Only rows tagged with a DefinedProperty are matched. Untagged rows, such as the preview,
	 * size or recorder rows, are skipped. An AssertionError is thrown if no property id matches.
	 */
	private static View row(UploadDocumentPropertiesDialogFragment dialog, String propertyId) {
		TableLayout table = dialog.getView().findViewById(R.id.root);
		for (int i = 0; i < table.getChildCount(); i++) {
			Object tag = table.getChildAt(i).getTag(R.id.object_property_tag);
			if (tag != null && ((DefinedProperty) tag).propertyDefinition.getId().equals(propertyId)) {
				return table.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + propertyId);
	}
}
