package com.dorbevex.android.internal.utils;

public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Wall-clock time in milliseconds, the clock used for log dates and RTC alarms.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
