package com.cymelia.docushare.android.helpers;

import android.app.Notification;

public class NotificationUtil
{
    /**
     * On Jelly Bean or higher the build() method is used.
     * Older versions require using getNotification().
     */
    public static Notification buildNotification(Notification.Builder builder)
    {
        if (AndroidVersions.isAtLeastJellyBean())
        {
            return builder.build();
        }
        else
        {
            return builder.getNotification();
        }
    }
}
