/*
 * Builds the POST that reports the device's push token and notification permission to the
 * notifications endpoint. It uses the default headers and a JSON body of app, device and token
 * identifiers.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

class HTTPPushNotification extends HTTPMessage {
    private static final String TAG  = HTTPPushNotification.class.getSimpleName();

    HTTPPushNotification() {
        super(HTTPMethod.POST, UrlManager.getInstance().getNotificationsUrl(), new HTTPBody(getJsonConfiguration()));
    }

    private static JSONObject getJsonConfiguration() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FAID",          Configuration.getDorbeVexId());
            jsonObject.put("deviceId",      Configuration.getDeviceId());
            jsonObject.put("deviceToken",   Configuration.getDeviceToken());
            jsonObject.put("bundleId",      Configuration.getBundleId());

            // The single permission flag is copied into the alert, sound and badge fields alike.
            boolean notificationsAuthState = Configuration.getPushAuthorization();
            jsonObject.put("acceptAlert",   notificationsAuthState);
            jsonObject.put("acceptSound",   notificationsAuthState);
            jsonObject.put("acceptBadge",   notificationsAuthState);
        } catch (JSONException e) {
            // On a failed put the object is still returned, holding the fields set before it.
            Ln.e(TAG, " cannot format configuration JSon");
        }
        return jsonObject;
    }
}
