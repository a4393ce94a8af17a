package com.cymelia.docushare.android.fragment;

import static com.cymelia.docushare.android.fragment.UploadDriver.content;
import static com.cymelia.docushare.android.fragment.UploadDriver.find;
import static com.cymelia.docushare.android.fragment.UploadDriver.names;
import static com.cymelia.docushare.android.fragment.UploadDriver.openAccount;
import static com.cymelia.docushare.android.fragment.UploadDriver.onServer;
import static com.cymelia.docushare.android.fragment.UploadDriver.openFolder;
import static com.cymelia.docushare.android.fragment.UploadDriver.pickForUpload;
import static com.cymelia.docushare.android.fragment.UploadDriver.runStartedService;
import static com.cymelia.docushare.android.fragment.UploadDriver.shown;
import static com.cymelia.docushare.android.fragment.UploadDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.UploadDocumentPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.property.DefinedProperty;
import com.cymelia.docushare.android.service.UploadService;

import java.util.Arrays;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentUploadTest {

	@Test
	public void uploadsPickedDocumentWithEnteredProperties() throws Exception {
		FilesFragment files = openAccount("up1");
		openFolder(files, "Welcome", "Readme.txt");
		FragmentActivity activity = files.getActivity();
		pickForUpload(files, PickerProvider.offer("notes-up1.txt", "Minutes of the meeting".getBytes(), "text/plain"));
		waitFor(() -> find(activity, UploadDocumentPropertiesDialogFragment.class) != null);

		UploadDocumentPropertiesDialogFragment dialog = find(activity, UploadDocumentPropertiesDialogFragment.class);
		View ok = dialog.getView().findViewById(R.id.btn_positive);
		EditText name = text(dialog, PropertyIds.NAME);
		assertEquals("notes-up1.txt", name.getText().toString());
		name.setText("");
		assertFalse(ok.isEnabled());
		name.setText("Minutes up1");
		assertTrue(ok.isEnabled());
		Spinner type = row(dialog, PropertyIds.OBJECT_TYPE_ID).findViewById(R.id.spinner);
		for (int i = 0; i < type.getCount(); i++) {
			if (((Choice<?>) type.getItemAtPosition(i)).getDisplayName().equals("URL")) {
				type.setSelection(i);
			}
		}
		waitFor(() -> find(activity, UploadDocumentPropertiesDialogFragment.class) != dialog
				&& find(activity, UploadDocumentPropertiesDialogFragment.class) != null);
		UploadDocumentPropertiesDialogFragment urlDialog = find(activity, UploadDocumentPropertiesDialogFragment.class);
		assertEquals("Minutes up1", text(urlDialog, PropertyIds.NAME).getText().toString());
		urlDialog.getView().findViewById(R.id.btn_show_all_properties).performClick();
		text(urlDialog, "ds:summary$STRING").setText("Weekly meeting");
		text(urlDialog, "ds:url$URL").setText("http://example.org/minutes");
		urlDialog.getView().findViewById(R.id.btn_positive).performClick();
		UploadDriver.idle();
		assertTrue(names(files).contains("Minutes up1"));

		runStartedService(UploadService.class);
		waitFor(() -> shown(files, "Minutes up1") != null);
		Document document = (Document) onServer("/Welcome/Minutes up1");
		assertEquals("ds:URL", document.getType().getId());
		assertEquals("Weekly meeting", document.getPropertyValue("ds:summary$STRING"));
		assertEquals("http://example.org/minutes", document.getPropertyValue("ds:url$URL"));
		assertEquals("text/plain", document.getContentStreamMimeType());
	}

	@Test
	public void uploadsEachOfSeveralPickedDocuments() throws Exception {
		FilesFragment files = openAccount("up2");
		openFolder(files, "Welcome", "Readme.txt");
		pickForUpload(files, PickerProvider.offer("a-up2.txt", "first".getBytes(), "text/plain"),
				PickerProvider.offer("b-up2.txt", "second".getBytes(), null));
		waitFor(() -> names(files).containsAll(Arrays.asList("a-up2.txt", "b-up2.txt")));

		runStartedService(UploadService.class);
		waitFor(() -> shown(files, "a-up2.txt") != null && shown(files, "b-up2.txt") != null);
		assertEquals("first", content("/Welcome/a-up2.txt"));
		assertEquals("second", content("/Welcome/b-up2.txt"));
	}

	private static EditText text(UploadDocumentPropertiesDialogFragment dialog, String propertyId) {
		return row(dialog, propertyId).findViewById(R.id.text);
	}

	private static View row(UploadDocumentPropertiesDialogFragment dialog, String propertyId) {
		TableLayout table = dialog.getView().findViewById(R.id.root);
		for (int i = 0; i < table.getChildCount(); i++) {
			Object tag = table.getChildAt(i).getTag(R.id.object_property_tag);
			if (tag != null && ((DefinedProperty) tag).propertyDefinition.getId().equals(propertyId)) {
				return table.getChildAt(i);
			}
		}
		throw new AssertionError("no field " + propertyId);
	}
}
