/*
 * Checks the main screen's navigation drawer by clicking its rows by position. Rows 0 to 2 swap
 * the fragment in the main content area, row 3 is a separator and row 4 opens settings as a
 * dialog. Rows 5 to 7 start the guide, terms and about screens. Row 9 opens the failed uploads
 * screen and stays hidden until an upload has failed. Every click goes through the shadow ListView
 * and is followed by idling the main looper, so the fragment change or started intent is in place
 * before the test asserts.
 */
package com.cymelia.docushare.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.BuildConfig;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.AvailableOfflineFragment;
import com.cymelia.docushare.android.fragment.FailedToUploadFragment;
import com.cymelia.docushare.android.fragment.ImportedFragment;
import com.cymelia.docushare.android.fragment.account.AccountsFragment;
import com.cymelia.docushare.android.fragment.dialog.SettingsDialogFragment;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

/**
 * The tall h800dp screen keeps the drawer rows up to 9 laid out, which row relies on because it
 * reads the ListView's child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MainActivityTest {

	@Test
	public void drawerPositionsOpenTheirScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(content(main) instanceof AccountsFragment);
		click(main, 1);
		assertTrue(content(main) instanceof AvailableOfflineFragment);
		click(main, 2);
		assertTrue(content(main) instanceof ImportedFragment);
		// The separator does nothing.
		click(main, 3);
		assertTrue(content(main) instanceof ImportedFragment);
		click(main, 0);
		assertTrue(content(main) instanceof AccountsFragment);
		click(main, 4);
		// The looper is advanced 500 ms of simulated time so that delayed work runs; a plain idle
		// runs only what is due now.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment") instanceof SettingsDialogFragment);
	}

	@Test
	public void failedUploadsRowShowsOnlyWhenAnUploadFailed() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Row 9 is hidden while no upload has failed.
		assertEquals(View.GONE, row(main, 9).getVisibility());

		// The stored upload is marked as failed once and carries a FAILED progress state.
		NewDocumentUpload upload = new NewDocumentUpload(7, "content://picked/a.txt", "a.txt", new Bundle(), "folder",
				"account", "/", -1);
		upload.failedOnce = true;
		upload.progressState = new UploadService.ProgressState(100, 0, false, UploadService.ProgressState.Status.FAILED, null);
		new NewDocumentUploadDao(main).put(upload);
		// The progress broadcast carries the same id and state as the stored upload, which lets
		// the main screen pick up the failure.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(UploadService.ACTION_UPLOAD_PROGRESS)
				.putExtra("id", upload.id).putExtra("progress_state", upload.progressState));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, row(main, 9).getVisibility());
		// The counter shows the number of failed uploads, here the single one just stored.
		assertEquals("1", ((TextView) row(main, 9).findViewById(R.id.counter)).getText().toString());
		click(main, 9);
		assertTrue(content(main) instanceof FailedToUploadFragment);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void helpTermsAndAboutShowTheirDocumentsAndTheVersionAndGoBackUp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, 5);
		// The main screen only records the started intent, so the guide is built from that intent
		// here.
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, started(main, UserGuideActivity.class))
				.setup().get();
		// The title holds the file name and the shown page out of the page count.
		assertEquals("UserGuide.pdf 1 / 4", guide.getTitle());
		assertDrawn(guide.findViewById(R.id.pdfView));
		up(guide);
		click(main, 6);
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class, started(main, TermsOfUseActivity.class))
				.setup().get();
		assertEquals("TermsOfUse.pdf 1 / 2", terms.getTitle());
		up(terms);
		click(main, 7);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(main, AboutActivity.class)).setup().get();
		assertEquals("DocuShare " + BuildConfig.VERSION_NAME,
				((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		up(about);
	}

	/** The view's drawing is not one plain colour. */
	private static void assertDrawn(View view) {
		// Draws the view into an ARGB bitmap of the view's own size. A view that draws nothing
		// gives every pixel the same value, so more than one distinct pixel value means something
		// was drawn.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		assertTrue(Arrays.stream(pixels).distinct().count() > 1);
	}

	/** The action bar's Up arrow leads to the main screen. */
	private static void up(Activity screen) {
		// clickMenuItem returns whether the Up item was handled. NavUtils reads the parent
		// activity from the manifest, not from a started intent.
		assertTrue(Shadows.shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
	}

	private static Intent started(MainActivity main, Class<?> screen) {
		// Takes and removes the next started intent, so successive calls check the screens in the
		// order they were started.
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void click(MainActivity main, int position) {
		Shadows.shadowOf((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(position);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(MainActivity main, int position) {
		ListView drawer = main.findViewById(R.id.drawer_menu);
		// getChildAt counts from the first visible row, so the position is shifted by it; a row
		// out of view gives null and fails the assertion.
		View row = drawer.getChildAt(position - drawer.getFirstVisiblePosition());
		assertNotNull(row);
		return row;
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}
}
