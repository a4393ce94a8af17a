/*
 * Static logging gate over android.util.Log. Warnings and errors pass while enabled, and debug
 * messages pass only while both enabled and verbose.
 */
package com.dorbevex.android.internal.utils;

import android.util.Log;

public class Ln {

    /**
     * The defaults keep d() silent until setVerbose(true), while w() and e() log right away. The
     * state is static and shared by every caller in the process.
     */
    private static boolean enabled = true;
    private static boolean verbose = false;

    //Prevent instantiation of the class
    private Ln() {
    }

    public static void d(String tag, String message) {
        if(enabled && verbose) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if(enabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if(enabled) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if(enabled) {
            Log.e(tag, message, throwable);
        }
    }

    public static void setVerbose(boolean pVerbose){
        verbose = pVerbose;
    }

    public static void setEnabled(boolean pEnabled) {
        enabled = pEnabled;
    }
}
