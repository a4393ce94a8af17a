/*
 * Robolectric tests of the files screen running against the CMIS test server. Each test seeds its
 * own top folder through a separate OpenCMIS session from FilesScreen.cmis, then opens an account
 * on that folder with FilesScreen.open. It drives the list, menus and dialogs, and checks both
 * what the screen shows and what the server holds afterwards. Before any assertion,
 * FilesScreen.settle and UiWait.until wait for the background tasks to end or for a condition to
 * hold. Every test uses a distinct folder name and account id.
 */
package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.fragment.dialog.CreateCollectionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.DeleteConfirmationAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

	/**
	 * Covers ordering, row details, moving into and out of a folder, pull-to-refresh, grid and
	 * list modes, and jumping back through the breadcrumb.
	 */
	@Test
	public void browsesFoldersUpAndThroughBreadcrumbRefreshesAndSwitchesView() throws Exception {
		// The session's default context has caching turned off, so the documents seeded after the
		// screen opens are read fresh from the server.
		Session cmis = FilesScreen.cmis();
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 browse");
		FilesScreen.text(top, "Banana.txt", "twelve bytes");
		FilesScreen.text(top, "apple.txt", "x");
		Folder sub = FilesScreen.folder(top, "zoo");
		FilesScreen.text(sub, "inner.txt", "x");
		// This document is created with a null content stream, so its row further down shows an
		// empty size.
		sub.createDocument(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:document", PropertyIds.NAME, "blank"), null, VersioningState.MAJOR);

		// open returns only once the breadcrumb ends at this folder and no task fragment remains.
		FilesScreen screen = FilesScreen.open("i8-browse", "i8 browse");
		// folders first, then by the locale's collation rather than character code
		assertEquals(List.of("zoo", "apple.txt", "Banana.txt"), screen.names());
		// breadcrumb() keeps only the even-indexed children of the navigation bar. The entries are
		// the accounts root, the account's description and then the folder.
		assertEquals(List.of("Accounts", screen.accountName, "i8 browse"), screen.breadcrumb());
		// "twelve bytes" is 12 UTF-8 bytes, which the size column formats as "12 B".
		assertEquals("12 B", ((TextView) screen.row("Banana.txt").findViewById(R.id.size)).getText().toString());
		// The creation time is not fixed, so the test only checks that a date is shown.
		assertFalse(((TextView) screen.row("Banana.txt").findViewById(R.id.date)).getText().toString().isEmpty());

		screen.click("zoo");
		screen.waitFolder("zoo");
		// Inside the subfolder there are no folders, so collation alone puts "blank" before
		// "inner.txt".
		assertEquals(List.of("blank", "inner.txt"), screen.names());
		assertEquals("", ((TextView) screen.row("blank").findViewById(R.id.size)).getText().toString());
		assertEquals(List.of("Accounts", screen.accountName, "i8 browse", "zoo"), screen.breadcrumb());
		// Back returns to the parent folder with the same ordering as before.
		screen.activity.onBackPressed();
		screen.waitFolder("i8 browse");
		assertEquals(List.of("zoo", "apple.txt", "Banana.txt"), screen.names());

		// Seeded after the list has loaded, so it can only appear once the screen reloads.
		FilesScreen.text(top, "cherry.txt", "fresh");
		SwipeRefreshLayout swipe = screen.fragment().getView().findViewById(R.id.swipe_refresh);
		// Reads the SwipeRefreshLayout's private listener field by reflection and calls it
		// directly, just as a swipe gesture would.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		UiWait.until("refreshed list", () -> screen.names().contains("cherry.txt"));

		// list() searches for android.R.id.list inside abs_list_container, so the same lookup
		// finds the GridView or the ListView, whichever is current.
		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.view_mode_grid);
		assertTrue(screen.list() instanceof GridView);
		assertEquals(List.of("zoo", "apple.txt", "Banana.txt", "cherry.txt"), screen.names());
		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.view_mode_list);
		assertTrue(screen.list() instanceof ListView);

		// Clicking the account's entry in the breadcrumb jumps straight to the account's top
		// level, where a "Welcome" folder already exists.
		FilesScreen.find(screen.navigation(), screen.accountName).performClick();
		screen.waitFolder(screen.accountName);
		assertTrue(screen.names().contains("Welcome"));
	}

	/**
	 * Text is escaped into the HTML preview, an image is cached to a local file and referenced
	 * from it, and HTML is shown as it is. A URL document opens the chooser instead of a preview.
	 */
	@Test
	public void previewsTextImageAndHtmlOpensInAnotherAppAndFollowsUrls() throws Exception {
		Session cmis = FilesScreen.cmis();
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 preview");
		FilesScreen.text(top, "note.txt", "plain words & more");
		// These bytes are only compared back against the cached file; nothing decodes them.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };
		FilesScreen.document(top, "pic.png", "image/png", png, Map.of());
		FilesScreen.document(top, "page.html", "text/html", "<p>hyper text</p>".getBytes(StandardCharsets.UTF_8), Map.of());
		// A ds:URL document with empty content; clicking it should open its ds:url$URL value
		// rather than a preview.
		FilesScreen.document(top, "link", "text/plain", new byte[0],
				Map.of(PropertyIds.OBJECT_TYPE_ID, "ds:URL", "ds:url$URL", "http://example.org/i8"));

		FilesScreen screen = FilesScreen.open("i8-preview", "i8 preview");

		screen.click("note.txt");
		// preview() returns the data last passed to loadDataWithBaseURL. The "&" arrives as
		// "&amp;", so text content is HTML-escaped before display.
		assertTrue(screen.preview().contains("plain words &amp; more"));
		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.open_in);
		Intent view = chosen(screen);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The offered URI is read through the content resolver and yields the raw, unescaped text.
		try (InputStream in = screen.activity.getContentResolver().openInputStream(view.getData())) {
			assertEquals("plain words & more", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// Back is pressed before each click because the open document replaces the list.
		screen.activity.onBackPressed();
		screen.click("pic.png");
		Matcher image = Pattern.compile("<img [^>]*src=\"file://([^\"]+)\"").matcher(screen.preview());
		assertTrue(image.find());
		assertArrayEquals(png, Files.readAllBytes(new File(image.group(1)).toPath()));

		screen.activity.onBackPressed();
		screen.click("page.html");
		// Unlike the text case, the HTML markup reaches the WebView unescaped.
		assertTrue(screen.preview().contains("<p>hyper text</p>"));

		screen.activity.onBackPressed();
		screen.click("link");
		Intent link = chosen(screen);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The URL document produces a chooser whose inner intent views the stored URL.
		assertEquals(Uri.parse("http://example.org/i8"), link.getData());
	}

	@Test
	public void createsCollectionOnceTitled() throws Exception {
		Folder top = FilesScreen.folder(FilesScreen.cmis().getRootFolder(), "i8 create");
		FilesScreen screen = FilesScreen.open("i8-create", "i8 create");

		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.create_collection);
		// dialog() first waits for tasks, then searches the files fragment's child manager before
		// the activity's manager.
		CreateCollectionDialogFragment dialog = screen.dialog(CreateCollectionDialogFragment.class);
		Button create = dialog.getDialog().findViewById(R.id.btn_positive);
		// Create stays disabled while the Name field is empty.
		assertFalse(create.isEnabled());
		((EditText) FilesScreen.property(dialog, "Name").findViewById(R.id.text)).setText("Minutes");
		assertTrue(create.isEnabled());
		create.performClick();

		UiWait.until("new collection in the list", () -> screen.names().contains("Minutes"));
		// Reads the folder back from the server, which confirms exactly one child was created.
		assertEquals(List.of("Minutes"), names(top));
	}

	/**
	 * Deletes first from an open document's menu, then several rows at once through the contextual
	 * action mode.
	 */
	@Test
	public void deletesOneFromPreviewAndSeveralFromSelection() throws Exception {
		Folder top = FilesScreen.folder(FilesScreen.cmis().getRootFolder(), "i8 delete");
		FilesScreen.text(top, "one.txt", "1");
		FilesScreen.text(top, "two.txt", "2");
		FilesScreen.text(top, "three.txt", "3");
		FilesScreen.folder(top, "sub");
		FilesScreen screen = FilesScreen.open("i8-delete", "i8 delete");

		screen.click("one.txt");
		// Called only to wait until the document is open, so the options menu offers delete.
		screen.preview();
		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.delete);
		screen.dialog(DeleteConfirmationAlertDialog.class).getDialog().findViewById(R.id.btn_positive).performClick();
		UiWait.until("deleted row gone", () -> !screen.names().contains("one.txt"));
		// names(top) sorts by String order, which is why "sub" precedes "three.txt" and "two.txt".
		assertEquals(List.of("sub", "three.txt", "two.txt"), names(top));

		// Positions come from names(), which walks the adapter in order, so they match the adapter
		// positions. Checking a row starts the action mode.
		screen.list().setItemChecked(screen.names().indexOf("sub"), true);
		screen.list().setItemChecked(screen.names().indexOf("two.txt"), true);
		// The action mode is taken from the fragment's private field by reflection, because the
		// test has no other handle to its menu.
		ActionMode mode = ReflectionHelpers.getField(screen.fragment(), "actionMode");
		mode.getMenu().performIdentifierAction(R.id.delete, 0);
		screen.dialog(DeleteConfirmationAlertDialog.class).getDialog().findViewById(R.id.btn_positive).performClick();
		// The folder and the document both go in one confirmed action, leaving only "three.txt".
		UiWait.until("deleted rows gone", () -> screen.names().equals(List.of("three.txt")));
		assertEquals(List.of("three.txt"), names(top));
	}

	/**
	 * The delete and upload-new-version items show only when the server allows those actions on
	 * the open document.
	 */
	@Test
	public void documentMenuFollowsAllowableActions() throws Exception {
		Session cmis = FilesScreen.cmis();
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 actions");
		FilesScreen.text(top, "open.txt", "w");
		// readable only, for the app's user
		top.createDocument(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:document", PropertyIds.NAME, "locked.txt"),
				new ContentStreamImpl("locked.txt", "text/plain", "r"), VersioningState.MAJOR, null, List.of(ace("DocuShare/demo_user", "cmis:read")), List.of(ace("anyone", "cmis:all")),
				cmis.getDefaultContext());
		FilesScreen screen = FilesScreen.open("i8-actions", "i8 actions");

		screen.click("open.txt");
		// Waits for the document to open, so the options menu reflects its allowable actions.
		screen.preview();
		Menu menu = Shadows.shadowOf(screen.activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.delete).isVisible());
		assertTrue(menu.findItem(R.id.upload_new_version).isVisible());

		screen.activity.onBackPressed();
		screen.click("locked.txt");
		screen.preview();
		menu = Shadows.shadowOf(screen.activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.open_in).isVisible());
		// locked.txt's ACL gives the app's user only cmis:read, so delete and new version are
		// hidden while open-in stays.
		assertFalse(menu.findItem(R.id.delete).isVisible());
		assertFalse(menu.findItem(R.id.upload_new_version).isVisible());
	}

	/**
	 * Builds an ACE that grants a single permission to one principal.
	 */
	private static Ace ace(String principal, String permission) {
		return new AccessControlEntryImpl(new AccessControlPrincipalDataImpl(principal), List.of(permission));
	}

	/**
	 * Lists a folder's children straight from the server, sorted case-sensitively and
	 * independently of the app's own ordering.
	 */
	private static List<String> names(Folder folder) {
		List<String> names = new ArrayList<>();
		folder.getChildren().forEach(object -> names.add(object.getName()));
		Collections.sort(names);
		return names;
	}

	/** The intent the app offered through the system chooser. */
	private static Intent chosen(FilesScreen screen) {
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// activity.
		Intent chooser = Shadows.shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
