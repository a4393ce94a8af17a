package com.dorbevex.android.internal.lifecycle;

/**
 * In-memory state of the current session: its local id (-1 while none is open), the user id
 * attached to new logs, and whether the app is in the foreground.
 */
public class SessionState {

    private long sessionLocalId = -1;
    private String userId;
    private boolean foreground;

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    public void setSessionLocalId(long sessionLocalId) {
        this.sessionLocalId = sessionLocalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
