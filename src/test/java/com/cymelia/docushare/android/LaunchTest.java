/*
 * Robolectric tests of launch routing: each routing activity is built, must finish, and the intent
 * it started is checked and used to build the next one. The first test follows launcher, tutorial
 * and accounts, checks the five seeded account names, moves the main looper's clock to open the
 * drawer and checks that a second launch goes straight to MainActivity. The second follows the
 * intro through the account check with accounts and then without. saveScreen draws the window with
 * native graphics and writes a PNG only when the screens property is set.
 */
package com.cymelia.docushare.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.activity.CheckIfHasAccountActivity;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.activity.StartIntroActivity;
import com.cymelia.docushare.android.activity.TutorialActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app as a user starts it: launcher, tutorial, accounts. With -Dscreens=DIR each screen reached
 * is also saved there as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

	@Test
	public void firstRunShowsTutorialThenAccountsAndLaterRunsGoStraightToThem() throws IOException {
		// A fresh install has not seen the tutorial, so StartActivity routes to TutorialActivity.
		Intent next = startedBy(Robolectric.buildActivity(StartActivity.class).setup().get());
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
		saveScreen(tutorial, "tutorial");
		// Skipping ends the tutorial and starts MainActivity, which startedBy collects.
		tutorial.findViewById(R.id.skip_btn).performClick();
		Intent main = startedBy(tutorial);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// Lets work posted during setup fill the account list before its rows are read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(android.R.id.list);
		List<String> shown = new ArrayList<>();
		// Reads only the rows the list has laid out as children; sorting below makes the check
		// independent of list order.
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		// Natural String order is case-sensitive, uppercase before lowercase, which is why "ds"
		// comes last.
		shown.sort(null);
		assertEquals(Arrays.asList("Demo Server", "Test server account", "Tester account", "Vendor test account", "ds"),
				shown);
		saveScreen(activity, "accounts");
		// The first run opens the drawer half a second after the accounts.
		assertFalse(activity.isDrawerOpened());
		// Moves the paused looper's clock one second ahead, running tasks due by then, the
		// half-second drawer opening among them.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The drawer slides as its frames are drawn.
		saveScreen(activity, "drawer");
		// Runs the remaining posted work so the slide completes before isDrawerOpened is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isDrawerOpened());

		// The tutorial has now been seen, so a second launch goes straight to MainActivity.
		assertEquals(MainActivity.class.getName(),
				startedBy(Robolectric.buildActivity(StartActivity.class).setup().get()).getComponent().getClassName());
	}

	@Test
	public void introRoutesThroughTheAccountCheckOnce() {
		Intent check = startedBy(Robolectric.buildActivity(StartIntroActivity.class).setup().get());
		assertEquals(CheckIfHasAccountActivity.class.getName(), check.getComponent().getClassName());
		// The seeded accounts send the check on to the launcher's routing.
		assertEquals(StartActivity.class.getName(), startedBy(
				Robolectric.buildActivity(CheckIfHasAccountActivity.class, check).setup().get()).getComponent().getClassName());
		// A second start of the intro goes to StartActivity without passing through the account
		// check.
		assertEquals(StartActivity.class.getName(), startedBy(
				Robolectric.buildActivity(StartIntroActivity.class).setup().get()).getComponent().getClassName());

		AccountDao accounts = new AccountDao(RuntimeEnvironment.getApplication());
		// Deleting every account and clearing the intro flag put the app back at the intro's first
		// run, now with no accounts.
		accounts.del(new ArrayList<>(accounts.keySet()));
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setIntroShown(false);
		Intent again = startedBy(Robolectric.buildActivity(StartIntroActivity.class).setup().get());
		// Without accounts the check opens the main screen, whose first page adds one.
		assertEquals(MainActivity.class.getName(), startedBy(
				Robolectric.buildActivity(CheckIfHasAccountActivity.class, again).setup().get()).getComponent().getClassName());
	}

	private static Intent startedBy(Activity activity) {
		// Each routing activity must finish itself after starting the next; getNextStartedActivity
		// takes the intent off the shadow's queue, so each call gives the following one.
		assertTrue(activity.isFinishing());
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Draws the activity's window at the screen's size, into DIR/name.png when -Dscreens=DIR is set. */
	static void saveScreen(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Measuring and laying out at the display's exact pixel size gives the decor view a
		// full-screen frame to draw into.
		decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		// ARGB_8888 takes four bytes per pixel.
		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		// Drawing happens whether or not a directory is set, so the same frames are drawn either
		// way.
		decor.draw(new Canvas(bitmap));
		String dir = System.getProperty("screens");
		if (dir == null) {
			return;
		}
		// mkdirs creates missing parents; its false result when the directory already exists is
		// ignored.
		new File(dir).mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the encoder ignores the quality argument of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
