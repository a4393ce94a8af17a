/*
 * A wakeful broadcast receiver whose onReceive takes no action, so each broadcast delivered to it
 * is simply dropped.
 */
package com.cymelia.docushare.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MyWakefulBroadcastReceiver extends WakefulBroadcastReceiver {

    private final String TAG = "MyWakefulListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }

}
