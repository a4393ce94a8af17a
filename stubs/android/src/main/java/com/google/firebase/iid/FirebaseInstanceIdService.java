/*
 * Stand-in for Firebase's FirebaseInstanceIdService, which firebase-iid 20.1.5 (the version that the
 * served firebase-messaging 20.1.5 runs on) no longer has: a service that the app subclasses to
 * read the new token in onTokenRefresh. It binds to nothing.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
