/*
 * Checks the object properties dialogs against a document server session. A document of a custom
 * type, with an integer page count limited to 1..100, is seeded and its view dialog is opened from
 * the file list. The edit dialog is then driven through its input rules, and the saved values are
 * read back from the server. showReportProperties must run first in each test: it creates the type
 * if needed, seeds the document and stores it in report for later lookup by id.
 */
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
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.MutablePropertyIntegerDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectPropertiesTest {

	/** A document type with a page count of 1 to 100, made once on the shared server. */
	private static synchronized void reportType(Session cmis) {
		// The method is synchronized on the class, so the existence check and the creation below
		// run as one step and two tests cannot both try to create the type.
		try {
			// A found definition means an earlier test already created the type. Otherwise the
			// lookup throws CmisObjectNotFoundException and the method goes on to build it.
			cmis.getTypeDefinition("i8:report");
			return;
		} catch (CmisObjectNotFoundException e) {
			// not made yet
		}
		TypeDefinitionFactory types = TypeDefinitionFactory.newInstance();
		// The new type is a child of cmis:document, so the seeded object is still a document.
		MutableTypeDefinition type = types.createChildTypeDefinition(cmis.getTypeDefinition("cmis:document"), "i8:report");
		MutablePropertyIntegerDefinition pages = (MutablePropertyIntegerDefinition) types.createPropertyDefinition("i8:pages",
				"Pages", "Pages", PropertyType.INTEGER, Cardinality.SINGLE, Updatability.READWRITE, false, false, true, false);
		// These bounds are what the edit test relies on: 7 with a 0 appended gives 70, which is
		// allowed, and a further 0 would give 700, above 100.
		pages.setMinValue(BigInteger.ONE);
		pages.setMaxValue(BigInteger.valueOf(100));
		// Clearing the copied definitions leaves i8:pages as the only property definition the new
		// type carries when it is passed to createType.
		type.getPropertyDefinitions().clear();
		type.addPropertyDefinition(pages);
		cmis.createType(type);
	}

	/**
	 * Set by showReportProperties. The edit test reads its id to fetch the stored object after
	 * saving.
	 */
	private Document report;

	/** Seeds a report in a folder of its own and opens its properties from the list. */
	private FilesScreen showReportProperties(String folder) throws Exception {
		Session cmis = FilesScreen.cmis();
		reportType(cmis);
		// Each test passes its own folder name, so the two seeded report.txt files never share a
		// listing. The starting values are the summary "first summary" and 7 pages.
		report = FilesScreen.document(FilesScreen.folder(cmis.getRootFolder(), folder), "report.txt", "text/plain",
				"r".getBytes(StandardCharsets.UTF_8), Map.of(PropertyIds.OBJECT_TYPE_ID, "i8:report",
						"ds:summary$STRING", "first summary", "i8:pages", BigInteger.valueOf(7)));
		FilesScreen screen = FilesScreen.open(folder, folder);
		// The row's info button, not a click on the row itself, opens the view dialog.
		screen.row("report.txt").findViewById(R.id.info).performClick();
		return screen;
	}

	private static String value(View row) {
		return ((TextView) row.findViewById(R.id.value)).getText().toString();
	}

	@Test
	public void viewsPropertiesAndShowsAll() throws Exception {
		FilesScreen screen = showReportProperties("i8 view props");
		ViewObjectPropertiesDialogFragment dialog = screen.dialog(ViewObjectPropertiesDialogFragment.class);

		assertEquals("report.txt", ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
		assertEquals("report.txt", value(FilesScreen.property(dialog, "Name")));
		View pages = FilesScreen.property(dialog, "Pages");
		// Pages stays hidden until the show-all button is pressed, while Name is shown at once.
		assertEquals(View.GONE, pages.getVisibility());
		dialog.getDialog().findViewById(R.id.btn_show_all_properties).performClick();
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals("7", value(pages));
		assertEquals("first summary", value(FilesScreen.property(dialog, "Summary")));
		// The positive button leads into the edit dialog that the other test uses.
		assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.btn_positive).getVisibility());
	}

	@Test
	public void editsNameAndPropertyWithinTheFormsRules() throws Exception {
		FilesScreen screen = showReportProperties("i8 edit props");
		screen.dialog(ViewObjectPropertiesDialogFragment.class).getDialog().findViewById(R.id.btn_positive).performClick();
		EditObjectPropertiesDialogFragment edit = screen.dialog(EditObjectPropertiesDialogFragment.class);
		Button save = edit.getDialog().findViewById(R.id.btn_positive);

		EditText name = FilesScreen.property(edit, "Name").findViewById(R.id.text);
		// A name of only whitespace counts as empty and turns save off.
		name.setText(" ");
		assertFalse(save.isEnabled());
		name.setText("final.txt");
		assertTrue(save.isEnabled());
		EditText pages = FilesScreen.property(edit, "Pages").findViewById(R.id.text);
		// Appending to the starting 7 gives 70, inside 1..100. The second append would make 700,
		// so the field keeps 70.
		pages.getText().append("0");
		assertEquals("70", pages.getText().toString());
		pages.getText().append("0");
		assertEquals("70", pages.getText().toString());
		((EditText) FilesScreen.property(edit, "Summary").findViewById(R.id.text)).setText("second summary");
		save.performClick();

		// The list is waited on until the renamed row appears before any reads.
		UiWait.until("renamed row", () -> screen.names().contains("final.txt"));
		assertEquals("second summary", ((TextView) screen.row("final.txt").findViewById(R.id.description)).getText().toString());
		// The object is looked up by the id kept in report, because the name it was seeded under
		// has changed.
		Document stored = (Document) FilesScreen.cmis().getObject(report.getId());
		assertEquals("final.txt", stored.getName());
		assertEquals(BigInteger.valueOf(70), stored.getPropertyValue("i8:pages"));
	}
}
