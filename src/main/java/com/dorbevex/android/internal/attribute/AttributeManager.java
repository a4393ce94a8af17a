package com.dorbevex.android.internal.attribute;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;

/**
 * Holds the identifier of the current user. It is stored in the SDK preferences, where
 * LogManager.load reads it at the next start, and handed to the log manager so that logs and
 * sessions follow it.
 */
public class AttributeManager {

    private static AttributeManager instance;

    private AttributeManager() {
    }

    public static void init(Context context) {
        getInstance();
    }

    public static synchronized AttributeManager getInstance() {
        if (instance == null) {
            instance = new AttributeManager();
        }
        return instance;
    }

    public String getUserId() {
        return Configuration.getUserId();
    }

    /**
     * An empty identifier is stored as null, the same logged-out state LogManager.setUserId uses.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            userId = null;
        }
        Configuration.saveUserId(userId);
        Hub.getLogManager().setUserId(userId);
    }

    public void unsetUserId() {
        setUserId(null);
    }
}
