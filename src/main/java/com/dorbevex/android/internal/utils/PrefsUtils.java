/*
 * Saves SharedPreferences edits with apply(), which writes asynchronously, when
 * ApiVersionChecker.supportGooglePlayService() is true. Otherwise it uses commit(), which blocks,
 * and its boolean result is discarded.
 */
package com.dorbevex.android.internal.utils;

import android.content.SharedPreferences;

public class PrefsUtils {

    // CONSTRUCTOR PRIVATE ========================
    private PrefsUtils() {
    }

    // METHODS PUBLIC =============================
    public static void commitOrApply(SharedPreferences.Editor editor) {
        if (ApiVersionChecker.supportGooglePlayService()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
