/*
 * Clears the CMIS session cache of the current login whenever this receiver gets a broadcast,
 * doing the clearing on a new thread while goAsync holds the broadcast open.
 */
package com.cymelia.docushare.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.task.data.LoginTaskData;

import java.util.Locale;

public class LocaleChangeReceiver extends BroadcastReceiver {
    private static final String TAG = LocaleChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive(): " + Locale.getDefault());

        DocuShareApp app = (DocuShareApp) context.getApplicationContext();
        final LoginTaskData loginTaskData = app.loginTaskData;
        // With no login there is no session cache, so nothing is done.
        if (loginTaskData != null) {
            //language has changed => session cache could contain some data in previous locale => clear it
            final PendingResult pendingResult = goAsync();
            new Thread() {
                @Override
                public void run() {
                    loginTaskData.session.clear();
                    Log.i(TAG, "onReceive(): session cache cleared");
                    // Must run after clear() on the same thread; the system treats the broadcast
                    // as pending until this call lets it end.
                    pendingResult.finish();
                }
            }.start();
        }
    }
}
