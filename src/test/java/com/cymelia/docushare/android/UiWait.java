package com.cymelia.docushare.android;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/**
 * Runs the main looper until a condition holds, while the app's AsyncTasks work on their own
 * threads; fails after 20 seconds.
 */
public final class UiWait {

	private UiWait() {
	}

	public static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
