package com.dorbevex.android.internal.utils;

import android.os.Build;

public class ApiVersionChecker {

    private ApiVersionChecker() {
    }

    /**
     * Google Play services, and SharedPreferences.Editor.apply, need Android 2.3 (API 9) or later.
     */
    public static boolean supportGooglePlayService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
