package com.cymelia.docushare.android;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Incoming messages are only logged here; nothing is stored or shown to the user.
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // The notification part is optional, so it is checked for null before its body is read.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Body: " + remoteMessage.getNotification().getBody());
        }
        Log.d(TAG, "Key (Test): " + remoteMessage.getData().get("Test"));

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }
}
