/*
 * Formats a Date as an ISO 8601 timestamp in UTC, to the second.
 */
package com.dorbevex.android.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * ISO 8601 in UTC, e.g. "2024-05-01T09:30:00Z".
     */
    public String convertDateTimeToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this the fields would be the device's local time while still ending in Z.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
