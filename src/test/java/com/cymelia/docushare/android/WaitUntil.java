package com.cymelia.docushare.android;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Shadows;

/**
 * Runs the main looper until a condition holds; AsyncTasks finish on real background threads.
 */
public final class WaitUntil {

	private WaitUntil() {
	}

	public static void holds(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
