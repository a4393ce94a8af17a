package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.UiWait;

import java.util.Arrays;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilesFragmentTest {

	@Test
	public void browsesFoldersUpAndThroughBreadcrumbRefreshesAndSwitchesView() throws Exception {
		Session cmis = FilesScreen.cmis();
		Folder top = FilesScreen.folder(cmis.getRootFolder(), "i8 browse");
		FilesScreen.text(top, "Banana.txt", "twelve bytes");
		FilesScreen.text(top, "apple.txt", "x");
		Folder sub = FilesScreen.folder(top, "zoo");
		FilesScreen.text(sub, "inner.txt", "x");

		FilesScreen screen = FilesScreen.open("i8-browse");
		assertTrue(screen.names().contains("i8 browse"));
		screen.click("i8 browse");
		screen.waitFolder("i8 browse");
		// folders first, then by the locale's collation rather than character code
		assertEquals(Arrays.asList("zoo", "apple.txt", "Banana.txt"), screen.names());
		assertEquals(Arrays.asList("Accounts", screen.accountName, "i8 browse"), screen.breadcrumb());
		assertEquals("12 B", ((TextView) screen.row("Banana.txt").findViewById(R.id.size)).getText().toString());
		assertFalse(((TextView) screen.row("Banana.txt").findViewById(R.id.date)).getText().toString().isEmpty());

		screen.click("zoo");
		screen.waitFolder("zoo");
		assertEquals(Arrays.asList("inner.txt"), screen.names());
		assertEquals(Arrays.asList("Accounts", screen.accountName, "i8 browse", "zoo"), screen.breadcrumb());
		screen.activity.onBackPressed();
		screen.waitFolder("i8 browse");
		assertEquals(Arrays.asList("zoo", "apple.txt", "Banana.txt"), screen.names());

		FilesScreen.text(top, "cherry.txt", "fresh");
		SwipeRefreshLayout swipe = screen.fragment().getView().findViewById(R.id.swipe_refresh);
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		UiWait.until("refreshed list", () -> screen.names().contains("cherry.txt"));

		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.view_mode_grid);
		assertTrue(screen.list() instanceof GridView);
		assertEquals(Arrays.asList("zoo", "apple.txt", "Banana.txt", "cherry.txt"), screen.names());
		Shadows.shadowOf(screen.activity).clickMenuItem(R.id.view_mode_list);
		assertTrue(screen.list() instanceof ListView);

		screen.clickBreadcrumb(screen.accountName);
		screen.waitFolder(screen.accountName);
		assertTrue(screen.names().contains("Welcome"));
	}
}
