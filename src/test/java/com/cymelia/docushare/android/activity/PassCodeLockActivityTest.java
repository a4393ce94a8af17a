/*
 * Exercises the pass code lock through the settings dialog and the lock screen that the main
 * screen starts for result. At each step the test reads the lock request the main screen queued,
 * builds the lock activity from it and types digits by clicking the keypad buttons. It then hands
 * the lock's result back with answer, which also empties the queue so the next request can be
 * peeked. Settings open from drawer row 4 and are saved with their positive button, and the stored
 * preferences are checked afterwards.
 */
package com.cymelia.docushare.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PassCodeLockActivityTest {

	/**
	 * Indexed by digit value, so DIGITS[3] is the id of the 3 key.
	 */
	private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	@Test
	public void turningOnAsksTwiceAndTheLockThenAsksAfterASecondAway() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View settings = openSettings(main);
		settings.findViewById(R.id.passcode_lock).performClick();
		// Turning the lock on asks for a new code first, then for a confirmation.
		PassCodeLockActivity lock = lockFor(main, "Enter your new pass code");
		type(lock, "1234");
		assertEquals("Confirm your pass code", title(lock));
		type(lock, "9999");
		assertEquals("The pass codes do not match.", ShadowToast.getTextOfLatestToast());
		// After a mismatch the screen stays on confirmation, so typing the first code again is
		// enough to finish.
		type(lock, "1234");
		answer(main, lock);
		assertTrue(((CheckedTextView) settings.findViewById(R.id.passcode_lock)).isChecked());
		settings.findViewById(R.id.btn_positive).performClick();
		ApplicationPreferences prefs = new ApplicationPreferences(main);
		// The preferences are read only after the positive button has saved the dialog.
		assertTrue(prefs.getPassCodeLockEnabled());
		assertEquals("1234", prefs.getPassCodeLockValue());

		// Back within a second: no lock.
		controller.pause().resume();
		assertNull(Shadows.shadowOf(main).getNextStartedActivityForResult());
		controller.pause();
		// Waits 1.2 s of real time, longer than the one second the app may be away without the
		// lock.
		Thread.sleep(1200);
		controller.resume();
		lock = lockFor(main, "Enter your pass code");
		type(lock, "1111");
		assertEquals("The pass code is not correct.", ShadowToast.getTextOfLatestToast());
		// A wrong code keeps the lock open. Back then gives up, and the main screen answers by
		// starting the home screen.
		assertFalse(lock.isFinishing());
		lock.onBackPressed();
		answer(main, lock);
		Intent home = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		controller.pause();
		Thread.sleep(1200);
		controller.resume();
		lock = lockFor(main, "Enter your pass code");
		type(lock, "1234");
		answer(main, lock);
		// A correct code starts nothing further, and a short pause afterwards does not ask again.
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		controller.pause().resume();
		assertNull(Shadows.shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void changingAndTurningOffAskForTheCurrentCode() throws Exception {
		ApplicationPreferences prefs = new ApplicationPreferences(RuntimeEnvironment.getApplication());
		// The lock is switched on directly in the preferences, so the main screen asks for the
		// code as soon as it starts.
		prefs.setPassCodeLockEnabled(true);
		prefs.setPassCodeLockValue("1234");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		PassCodeLockActivity lock = lockFor(main, "Enter your pass code");
		type(lock, "1234");
		answer(main, lock);

		View settings = openSettings(main);
		settings.findViewById(R.id.passcode_lock_change).performClick();
		// Changing the code asks for the current one first; a wrong code shows the error and keeps
		// asking.
		lock = lockFor(main, "Enter your pass code");
		type(lock, "4321");
		assertEquals("The pass code is not correct.", ShadowToast.getTextOfLatestToast());
		type(lock, "1234");
		// Only the correct current code moves on to entering the new code and confirming it.
		assertEquals("Enter your new pass code", title(lock));
		type(lock, "4321");
		type(lock, "4321");
		answer(main, lock);
		settings.findViewById(R.id.btn_positive).performClick();
		assertEquals("4321", prefs.getPassCodeLockValue());

		settings = openSettings(main);
		settings.findViewById(R.id.passcode_lock).performClick();
		lock = lockFor(main, "Enter your pass code");
		// Turning the lock off needs the current code, which is now 4321, so the old 1234 leaves
		// the lock open.
		type(lock, "1234");
		assertFalse(lock.isFinishing());
		type(lock, "4321");
		answer(main, lock);
		assertFalse(((CheckedTextView) settings.findViewById(R.id.passcode_lock)).isChecked());
		settings.findViewById(R.id.btn_positive).performClick();
		assertFalse(prefs.getPassCodeLockEnabled());
	}

	/** Opens Settings from the drawer and returns its view. */
	static View openSettings(MainActivity main) {
		Shadows.shadowOf((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(4);
		// The settings dialog is looked up by tag after half a second of looper time, as in
		// MainActivityTest.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment").getView();
	}

	/** The lock screen that the app just asked for, showing the given title. */
	private static PassCodeLockActivity lockFor(MainActivity main, String title) {
		// peek leaves the request queued, because answer later needs the same intent to reply to.
		ShadowActivity.IntentForResult request = Shadows.shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(PassCodeLockActivity.class.getName(), request.intent.getComponent().getClassName());
		PassCodeLockActivity lock = Robolectric.buildActivity(PassCodeLockActivity.class, request.intent).setup().get();
		assertEquals(title, title(lock));
		return lock;
	}

	/** Hands the lock screen's result back to the screen that asked for it; forgets what was started before. */
	private static void answer(MainActivity main, PassCodeLockActivity lock) {
		assertTrue(lock.isFinishing());
		ShadowActivity shadow = Shadows.shadowOf(lock);
		Intent request = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
		// Cleared so that the next lockFor peeks the next request and not this one.
		Shadows.shadowOf(main).clearNextStartedActivities();
		Shadows.shadowOf(main).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity lock, String code) {
		for (char digit : code.toCharArray()) {
			// digit - '0' turns the character into its keypad index, so the code may contain only
			// the characters 0 to 9.
			lock.findViewById(DIGITS[digit - '0']).performClick();
		}
		// Half a second of looper time lets any posted handling of the entered code run before the
		// caller checks the result.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String title(Activity lock) {
		return ((TextView) lock.findViewById(R.id.passcode_title)).getText().toString();
	}
}
