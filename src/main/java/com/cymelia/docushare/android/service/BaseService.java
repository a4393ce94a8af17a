/*
 * Base for the app's services: it logs every lifecycle callback under the runtime subclass name
 * and offers helpers for local broadcasts, toasts and the CMIS session of the current login. The
 * broadcast manager and toast are set up in onCreate, so subclasses may use those helpers only
 * after super.onCreate() has run. Sessions are not kept here; each getSession call reads the login
 * data held by the application.
 */
package com.cymelia.docushare.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.task.data.LoginTaskData;

import org.apache.chemistry.opencmis.client.api.Session;

public class BaseService extends Service {
    /**
     * getClass() gives the concrete subclass, so each service logs under its own name.
     */
    protected final String tag = getClass().getSimpleName();

    private LocalBroadcastManager localBroadcastManager;
    private Toast toast;

    @Override
    public void onCreate() {
        log("onCreate");
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        // One toast is created with empty text and reused; each message is set on it before it is
        // shown.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand: intent = " + intent + ", flags = " + " " + flags + ", startId = " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind: intent = " + intent);
        // Returning null means clients cannot bind to the service through onBind.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        log("onRebind: intent = " + intent);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind: intent = " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log("onTaskRemoved: rootIntent = " + rootIntent);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    /* Local broadcast manager sugar */

    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        localBroadcastManager.registerReceiver(receiver, filter);
    }

    protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
        localBroadcastManager.unregisterReceiver(receiver);
    }

    protected void sendLocalBroadcastSync(Intent intent) {
        // Runs matching receivers on the calling thread before returning, unlike an asynchronous
        // send.
        localBroadcastManager.sendBroadcastSync(intent);
    }

    /* Log sugar */

    protected void log(String msg) {
        Log.d(tag, msg);
    }

    protected void log(String msg, Throwable error) {
        Log.e(tag, msg, error);
    }

    /* Session sugar */

    protected Session getSession(String accountId) {
        DocuShareApp app = DocuShareApp.get(this);
        LoginTaskData data = app.loginTaskData;

        Session session = null;
        // Returns null when nobody is logged in or the login belongs to another account; accountId
        // must not be null, since equals is called on it.
        if (data != null && accountId.equals(data.accountId))
            session = data.session;

        return session;
    }

    /* Toast sugar */

    protected void toast(CharSequence message) {
        toast.setText(message);
        toast.show();
    }

    protected void toast(int resId) {
        toast.setText(resId);
        toast.show();
    }
}
