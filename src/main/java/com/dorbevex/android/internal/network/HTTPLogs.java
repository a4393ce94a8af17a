/*
 * Builds the POST request that uploads stored logs: the constructor targets the logs URL from
 * UrlManager and wraps a JSON body made by createContent. The body carries identity fields from
 * Configuration at the top level, a nested "device" object, and a "logs" array with one object per
 * log in list order. An empty list still sends the identity and device fields, with an empty
 * array.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.utils.Ln;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of stored logs, as JSON with an explicit Content-Type. See RequestService for the format.
 */
class HTTPLogs extends HTTPMessage {
    private static final String TAG = HTTPLogs.class.getSimpleName();

    HTTPLogs(List<Log> logs) {
        // createContent is called as an argument to super, before the instance exists, so it has
        // to stay static and use only its parameter.
        super(HTTPMethod.POST, UrlManager.getInstance().getLogsUrl(),
                new HTTPHeader().setContentType("application/json"), new HTTPBody(createContent(logs)));
    }

    private static JSONObject createContent(List<Log> logs) {
        JSONObject content = new JSONObject();
        try {
            content.put("FAID", Configuration.getDorbeVexId());
            content.put("deviceId", Configuration.getDeviceId());
            content.put("bundleId", Configuration.getBundleId());
            content.put("sdkVersion", Configuration.getSdkVersion());
            content.put("sdkPlatform", Configuration.getSdkPlatform());

            JSONObject device = new JSONObject();
            device.put("deviceType", Configuration.getDeviceType());
            device.put("deviceModel", Configuration.getDeviceModel());
            device.put("os", Configuration.getOs());
            device.put("lang", Configuration.getLang());
            device.put("mcc", Configuration.getMcc());
            device.put("mnc", Configuration.getMnc());
            device.put("idiom", Configuration.getInterfaceIdiom());
            device.put("jailbroken", Configuration.isJailbroken());
            device.put("appVersion", Configuration.getBundleVersionName());
            device.put("buildNumber", Configuration.getBuildNumber());
            device.put("timezone", Configuration.getTimezone());
            content.put("device", device);

            JSONArray array = new JSONArray();
            for (Log log : logs) {
                JSONObject item = new JSONObject();
                item.put("sessionId", log.getSessionLocalId());
                item.put("type", log.getLogType());
                item.put("name", log.getName());
                // Null details and user id are written as JSONObject.NULL because JSONObject.put
                // with a null value removes the key, so every item keeps all six keys.
                item.put("details", log.getDetails() == null ? JSONObject.NULL : log.getDetails().toJsonValue());
                item.put("userId", log.getUserId() == null ? JSONObject.NULL : log.getUserId());
                // Each log needs a date here, sent as milliseconds since the epoch; a log whose
                // date is null fails with a NullPointerException at this line.
                item.put("date", log.getDate().getTime());
                array.put(item);
            }
            content.put("logs", array);
        } catch (JSONException e) {
            // On error the partial object is still sent.
            Ln.e(TAG, "Cannot format logs JSON", e);
        }
        return content;
    }
}
