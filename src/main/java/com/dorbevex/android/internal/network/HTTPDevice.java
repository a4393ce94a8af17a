package com.dorbevex.android.internal.network;

import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.UrlManager;

import org.json.JSONObject;

class HTTPDevice {

    private HTTPDevice() { }

    static class Register extends HTTPMessage {
        private static final String TAG = Register.class.getSimpleName();

        Register(String deviceToken) {
            // The JSON body is sent with an explicit Content-Type, unlike the GDPR and push
            // notification posts.
            super(HTTPMethod.POST, UrlManager.getInstance().getDeviceRegistrationURL(), new HTTPHeader().setContentType("application/json"), new HTTPBody(createContent(deviceToken)));
        }

        /**
         * should be in the following format :

         * { "user_test_device":
         *       { "token":"<token>", "dvId":"<device id>" } }

         * @param deviceToken the device token created from the FA backend
         * @return the JSON formatted above
         */
        private static JSONObject createContent(String deviceToken) {
            // If building fails, whatever was put so far is still sent, possibly an empty object.
            JSONObject content = new JSONObject();
            try {
                JSONObject deviceObject = new JSONObject();
                deviceObject.put("token",       deviceToken);                    // token created from our platform
                deviceObject.put("dvId",        Configuration.getDeviceId());
                content.put("user_test_device", deviceObject);
            } catch ( Exception jse ) {
                Log.e(TAG, "Problem in creating JSON content for registering device", jse);
            }
            return content;
        }
    }
}
