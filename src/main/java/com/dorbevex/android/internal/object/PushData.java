package com.dorbevex.android.internal.object;

import org.json.JSONObject;

/**
 * The SDK's part of a push payload. A payload is the SDK's when it names a campaign.
 */
public class PushData {

    private PushData() {
    }

    /**
     * @return the push data, or null when the payload carries no "campaignId"
     */
    public static PushData parse(JSONObject data) {
        String campaignId = data.optString("campaignId", null);
        if (campaignId == null || campaignId.trim().length() == 0) {
            return null;
        }
        return new PushData();
    }
}
