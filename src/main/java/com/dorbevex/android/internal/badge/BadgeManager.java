package com.dorbevex.android.internal.badge;

/**
 * Singleton handed to the app by DorbeVex.getBadgeManager once the SDK is initialized.
 */
public class BadgeManager {

    private static BadgeManager instance;

    private BadgeManager() {
    }

    public static synchronized BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }
}
