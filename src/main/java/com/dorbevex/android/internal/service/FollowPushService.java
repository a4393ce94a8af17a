/*
 * Rebuilds the push data carried in a received intent's extras as one JSON object, key by key, and
 * hands its text to DorbeVex.onPushReceived on the service's worker thread.
 */
package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages (action com.google.android.c2dm.intent.RECEIVE). The message data comes
 * as intent extras; they are turned back into the JSON object DorbeVex.onPushReceived parses.
 */
public class FollowPushService extends IntentService {

    private static final String TAG = DorbeVex.class.getName();

    public FollowPushService() {
        super("FollowPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without extras, carries no message, so nothing is passed on.
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }

        JSONObject data = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                // A key whose value put rejects is logged and left out, and the other keys are
                // still added.
                data.put(key, extras.get(key));
            } catch (JSONException e) {
                Ln.e(TAG, "Cannot read push data " + key, e);
            }
        }
        DorbeVex.onPushReceived(getApplicationContext(), data.toString());
    }
}
