package com.dorbevex.android.internal.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.service.RequestService;

/**
 * Receives the SDK's alarms: "com.dorbevex.android.session" (set by LogManager when the app goes
 * to the background) closes the session, and "com.dorbevex.android.send" (set by
 * Configuration.saveRequestDelay) sends the pending logs. A connectivity change also sends them.
 */
public class FaSdkReceiver extends BroadcastReceiver {

    private static final String ACTION_SESSION = "com.dorbevex.android.session";
    private static final String ACTION_SEND = "com.dorbevex.android.send";
    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    public static Intent getBroadCastIntent(Context context, String action) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm may wake a process in which the SDK was not started yet.
        DorbeVex.init(context);
        if (!Hub.isInit()) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_SESSION.equals(action)) {
            Hub.getLogManager().closeSessions();
        } else if (ACTION_SEND.equals(action)) {
            RequestService.pendingAddedIntent(true);
        } else if (ACTION_CONNECTIVITY_CHANGE.equals(action)) {
            RequestService.pendingAddedIntent(false);
        }
    }
}
