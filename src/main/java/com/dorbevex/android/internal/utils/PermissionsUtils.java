/*
 * Checks whether the app holds Android's coarse or fine location permission, each by comparing
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED.
 */
package com.dorbevex.android.internal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionsUtils {

    private PermissionsUtils() {
    }

    /**
     * Either location permission is enough for location logs.
     */
    public static boolean hasGrantedLocationPermission(Context context) {
        // Coarse is checked first, and the fine check runs only when coarse is not granted; either
        // grant gives true.
        return hasCoarseLocationPermission(context) || hasFineLocationPermission(context);
    }

    public static boolean hasCoarseLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
