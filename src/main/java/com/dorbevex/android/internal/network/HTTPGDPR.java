/*
 * Builds the POST for a data access or data deletion request. The URL is picked from the request
 * type and carries the token as a query parameter. The JSON body identifies the app, device, SDK
 * and user, plus the request date, and is sent with the default headers.
 */
package com.dorbevex.android.internal.network;

import android.util.Log;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.UrlManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HTTPGDPR extends HTTPMessage{
    private static final String TAG = HTTPGDPR.class.getSimpleName();

    HTTPGDPR(GDPR gdpr) {
        // new HTTPHeader() sets only Accept and APIContext, with no Content-Type.
        super(HTTPMethod.POST, createUrl(gdpr), new HTTPHeader(), new HTTPBody(getConfiguration(gdpr)));
    }

    private static URL createUrl(GDPR gdpr) {
        URL url = null;
        try {
            // ACCESS_DATA goes to the collect URL and DELETE_DATA to the delete URL; any other
            // type leaves the URL null.
            if (gdpr.getTypeOfRequests().equals(GDPR.TYPE.ACCESS_DATA)){
                url = new URL(UrlManager.getInstance().getGDPRDataCollectUrl()
                        + "?token=" + gdpr.getToken());
            } else if (gdpr.getTypeOfRequests().equals(GDPR.TYPE.DELETE_DATA)) {
                url = new URL(UrlManager.getInstance().getGDPRDeleteDataUrl()
                        + "?token=" + gdpr.getToken());
            }
        } catch (MalformedURLException e) {
            // A malformed URL is only printed, and null is returned.
            e.printStackTrace();
        }
        return url;
    }

    private static JSONObject getConfiguration(GDPR gdpr) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FAID", Configuration.getDorbeVexId());
            jsonObject.put("deviceId", Configuration.getDeviceId());
            jsonObject.put("sdkPlatform", Configuration.getSdkPlatform());
            jsonObject.put("userId", gdpr.getUserId());
            jsonObject.put("sdkVersion", Configuration.getSdkVersion());
            jsonObject.put("requestDate", gdpr.getDate());
            jsonObject.put("packageName", Configuration.getBundleId());
        } catch (JSONException e) {
            // A failed put stops the filling, so the body keeps only the fields added before it.
            Log.e(TAG, "Problem with creating the body request.", e);
        }
        return jsonObject;
    }
}
