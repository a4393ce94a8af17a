package com.dorbevex.android.internal.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationsUtils {

    private NotificationsUtils() {
    }

    /**
     * @return false when the user turned off the app's notifications in system settings
     */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
