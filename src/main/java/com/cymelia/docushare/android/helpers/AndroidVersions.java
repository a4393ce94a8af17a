/*
 * Static checks of the running platform's API level against fixed levels.
 */
package com.cymelia.docushare.android.helpers;

import android.os.Build;

public class AndroidVersions {
	public static boolean isAtLeast(int apiVersion) {
		return Build.VERSION.SDK_INT >= apiVersion;
	}

	public static boolean isAtLeastJellyBean() {
		return isAtLeast(16);
	}

	public static boolean isClipDataSuported() {
		return isAtLeastJellyBean();
	}
	
	public static boolean isJellyBeanMR1() {
		// Exact match rather than at-least: this is true on API level 17 only and false on any
		// later level.
		return Build.VERSION.SDK_INT == 17;
	}
}
