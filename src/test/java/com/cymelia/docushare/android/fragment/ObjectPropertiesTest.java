package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.fragment.dialog.EditObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ViewObjectPropertiesDialogFragment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerDefinitionImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectPropertiesTest {

	/** A document type with a page count of 1 to 100, made once on the shared server. */
	private static synchronized void reportType(Session cmis) {
		try {
			cmis.getTypeDefinition("i8:report");
			return;
		} catch (CmisObjectNotFoundException e) {
			// not made yet
		}
		DocumentTypeDefinitionImpl type = new DocumentTypeDefinitionImpl();
		type.setId("i8:report");
		type.setLocalName("i8:report");
		type.setQueryName("i8_report");
		type.setDisplayName("Report");
		type.setBaseTypeId(BaseTypeId.CMIS_DOCUMENT);
		type.setParentTypeId("cmis:document");
		type.setIsCreatable(true);
		type.setIsFileable(true);
		type.setIsQueryable(true);
		type.setIsFulltextIndexed(false);
		type.setIsIncludedInSupertypeQuery(true);
		type.setIsControllablePolicy(false);
		type.setIsControllableAcl(true);
		type.setIsVersionable(true);
		type.setContentStreamAllowed(ContentStreamAllowed.ALLOWED);
		PropertyIntegerDefinitionImpl pages = new PropertyIntegerDefinitionImpl();
		pages.setId("i8:pages");
		pages.setLocalName("i8:pages");
		pages.setQueryName("i8_pages");
		pages.setDisplayName("Pages");
		pages.setPropertyType(PropertyType.INTEGER);
		pages.setCardinality(Cardinality.SINGLE);
		pages.setUpdatability(Updatability.READWRITE);
		pages.setIsInherited(false);
		pages.setIsQueryable(true);
		pages.setIsOrderable(true);
		pages.setIsRequired(false);
		pages.setMinValue(BigInteger.ONE);
		pages.setMaxValue(BigInteger.valueOf(100));
		type.addPropertyDefinition(pages);
		cmis.createType(type);
	}

	private static Document report(Folder folder, String name) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "i8:report");
		properties.put("ds:summary$STRING", "first summary");
		properties.put("i8:pages", BigInteger.valueOf(7));
		return FilesScreen.document(folder, name, "text/plain", "r".getBytes(StandardCharsets.UTF_8), properties);
	}

	private static String value(View row) {
		TextView value = row.findViewById(R.id.value);
		return (value != null ? value : (TextView) row.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void viewsPropertiesAndShowsAll() throws Exception {
		Session cmis = FilesScreen.cmis();
		reportType(cmis);
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 view props");
		report(top, "report.txt");

		FilesScreen screen = FilesScreen.open("i8-view-props");
		screen.click("i8 view props");
		screen.waitFolder("i8 view props");
		screen.row("report.txt").findViewById(R.id.info).performClick();
		ViewObjectPropertiesDialogFragment dialog = screen.dialog(ViewObjectPropertiesDialogFragment.class);

		assertEquals("report.txt", ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
		assertEquals("report.txt", value(FilesScreen.property(dialog, "Name")));
		View pages = FilesScreen.property(dialog, "Pages");
		assertEquals(View.GONE, pages.getVisibility());
		dialog.getDialog().findViewById(R.id.btn_show_all_properties).performClick();
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals("7", value(pages));
		assertEquals("first summary", value(FilesScreen.property(dialog, "Summary")));
		assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.btn_positive).getVisibility());
	}

	@Test
	public void editsNameAndPropertyWithinTheFormsRules() throws Exception {
		Session cmis = FilesScreen.cmis();
		reportType(cmis);
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 edit props");
		Document report = report(top, "draft.txt");

		FilesScreen screen = FilesScreen.open("i8-edit-props");
		screen.click("i8 edit props");
		screen.waitFolder("i8 edit props");
		screen.row("draft.txt").findViewById(R.id.info).performClick();
		screen.dialog(ViewObjectPropertiesDialogFragment.class).getDialog().findViewById(R.id.btn_positive).performClick();
		EditObjectPropertiesDialogFragment edit = screen.dialog(EditObjectPropertiesDialogFragment.class);
		Button save = edit.getDialog().findViewById(R.id.btn_positive);

		EditText name = FilesScreen.property(edit, "Name").findViewById(R.id.text);
		name.setText(" ");
		assertFalse(save.isEnabled());
		name.setText("final.txt");
		assertTrue(save.isEnabled());
		EditText pages = FilesScreen.property(edit, "Pages").findViewById(R.id.text);
		pages.getText().append("0");
		assertEquals("70", pages.getText().toString());
		pages.getText().append("0");
		assertEquals("70", pages.getText().toString());
		((EditText) FilesScreen.property(edit, "Summary").findViewById(R.id.text)).setText("second summary");
		save.performClick();

		UiWait.until("renamed row", () -> screen.names().contains("final.txt"));
		assertEquals("second summary", ((TextView) screen.row("final.txt").findViewById(R.id.description)).getText().toString());
		Document stored = (Document) cmis.getObject(report.getId());
		assertEquals("final.txt", stored.getName());
		assertEquals(BigInteger.valueOf(70), stored.getPropertyValue("i8:pages"));
	}
}
