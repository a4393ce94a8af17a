package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.choose;
import static com.cymelia.docushare.android.fragment.UploadDriver.find;
import static com.cymelia.docushare.android.fragment.UploadDriver.menu;
import static com.cymelia.docushare.android.fragment.UploadDriver.onServer;
import static com.cymelia.docushare.android.fragment.UploadDriver.openAccount;
import static com.cymelia.docushare.android.fragment.UploadDriver.openFolder;
import static com.cymelia.docushare.android.fragment.UploadDriver.runStartedService;
import static com.cymelia.docushare.android.fragment.UploadDriver.shown;
import static com.cymelia.docushare.android.fragment.UploadDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.UploadDocumentPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.fragment.dialog.alert.CreateMediaDialogFragment;
import com.cymelia.docushare.android.service.UploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CreateMediaUploadTest.Microphone.class)
public class CreateMediaUploadTest {

	/** Plays the device's recorder: what it records is in the output file once it stops. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
				out.write(new byte[] {0x3c, 0x48, (byte) 0xf5, 0x1f, (byte) 0x96, 0x66, 0x79, (byte) 0xe1});
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void uploadsPhotoFromCameraResizedAsChosen() throws Exception {
		FilesFragment files = openAccount("up3");
		openFolder(files, "Welcome", "Readme.txt");
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.create_media);
		choose(activity, CreateMediaDialogFragment.class, 0);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
		try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		UploadDocumentPropertiesDialogFragment dialog = awaitDialog(activity);
		Spinner resize = null;
		TableLayout table = dialog.getView().findViewById(R.id.root);
		for (int i = 0; i < table.getChildCount() && resize == null; i++) {
			View child = ((TableRow) table.getChildAt(i)).getChildAt(0);
			if (child instanceof Spinner && table.getChildAt(i).getTag(R.id.object_property_tag) == null) {
				resize = (Spinner) child;
			}
		}
		resize.setSelection(2);
		UploadDriver.idle();
		String name = upload(activity, dialog);

		waitFor(() -> shown(files, name) != null);
		Document photo = (Document) onServer("/Welcome/" + name);
		assertEquals(name + ".jpg", photo.getContentStreamFileName());
		assertEquals("image/jpeg", photo.getContentStreamMimeType());
		try (InputStream in = photo.getContentStream().getStream()) {
			assertEquals(200, BitmapFactory.decodeStream(in).getWidth());
		}
	}

	@Test
	public void uploadsVideoFromVideoCamera() throws Exception {
		FilesFragment files = openAccount("up4");
		openFolder(files, "Welcome", "Readme.txt");
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.create_media);
		choose(activity, CreateMediaDialogFragment.class, 1);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		Uri video = PickerProvider.offer("VID_up4.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, "video/mp4");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(video));
		String name = upload(activity, awaitDialog(activity));

		waitFor(() -> shown(files, name) != null);
		Document document = (Document) onServer("/Welcome/" + name);
		assertEquals(name + ".mp4", document.getContentStreamFileName());
		assertEquals("video/mp4", document.getContentStreamMimeType());
	}

	@Test
	public void uploadsAudioRecordedInPropertiesDialog() throws Exception {
		FilesFragment files = openAccount("up5");
		openFolder(files, "Welcome", "Readme.txt");
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.create_media);
		choose(activity, CreateMediaDialogFragment.class, 2);
		UploadDocumentPropertiesDialogFragment dialog = awaitDialog(activity);
		View ok = dialog.getView().findViewById(R.id.btn_positive);
		TableRow audioRow = (TableRow) ((TableLayout) dialog.getView().findViewById(R.id.root)).getChildAt(0);
		Button record = (Button) audioRow.getChildAt(0);
		assertFalse(ok.isEnabled());
		record.performClick();
		assertFalse(ok.isEnabled());
		record.performClick();
		assertTrue(ok.isEnabled());
		String name = upload(activity, dialog);

		waitFor(() -> shown(files, name) != null);
		Document document = (Document) onServer("/Welcome/" + name);
		assertEquals("audio/amr", document.getContentStreamMimeType());
		File audioDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tmp_audio");
		assertEquals(0, audioDir.list().length);
	}

	private static UploadDocumentPropertiesDialogFragment awaitDialog(FragmentActivity activity) {
		waitFor(() -> find(activity, UploadDocumentPropertiesDialogFragment.class) != null);
		return find(activity, UploadDocumentPropertiesDialogFragment.class);
	}

	/** Accepts the properties dialog with its default name and runs the upload; gives the name. */
	private static String upload(FragmentActivity activity, UploadDocumentPropertiesDialogFragment dialog) {
		TableLayout table = dialog.getView().findViewById(R.id.root);
		String name = null;
		for (int i = 0; i < table.getChildCount(); i++) {
			Object tag = table.getChildAt(i).getTag(R.id.object_property_tag);
			if (tag != null && ((DefinedProperty) tag).propertyDefinition.getId().equals(PropertyIds.NAME)) {
				name = ((EditText) table.getChildAt(i).findViewById(R.id.text)).getText().toString();
			}
		}
		dialog.getView().findViewById(R.id.btn_positive).performClick();
		UploadDriver.idle();
		runStartedService(UploadService.class);
		return name;
	}
}
