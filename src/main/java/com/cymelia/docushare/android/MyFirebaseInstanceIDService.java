package com.cymelia.docushare.android;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "";

    public static String firebaseToken;

    /**
     * Called when the InstanceID token is updated; keeps the latest token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        // Kept only in memory: null until the first refresh in this process, and lost when the
        // process ends.
        firebaseToken = refreshedToken;
    }

    public static String getToken() {
        return firebaseToken;
    }

}
