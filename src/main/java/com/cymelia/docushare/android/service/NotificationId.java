package com.cymelia.docushare.android.service;

/**
 * Ids of the services' foreground notifications. They lie below the upload, new version and
 * download id ranges (100000-399999), which the per-item notifications use, so the two never
 * replace each other.
 */
public enum NotificationId {
    UPLOAD_SERVICE_FOREGROUND(1),
    UPLOAD_NEW_VERSION_SERVICE_FOREGROUND(2),
    DOWNLOAD_SERVICE_FOREGROUND(3);

    /**
     * Never 0, which startForeground refuses.
     */
    public final int id;

    NotificationId(int id) {
        this.id = id;
    }
}
