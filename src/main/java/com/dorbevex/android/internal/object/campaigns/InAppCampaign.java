package com.dorbevex.android.internal.object.campaigns;

/**
 * A campaign shown inside the app. Its template archive is downloaded from the zip URL and saved
 * under the campaign identifier.
 */
public class InAppCampaign extends Campaign {

    private String zipURL;

    public InAppCampaign(String identifier, boolean everyTime, String zipURL) {
        super(identifier, everyTime);
        this.zipURL = zipURL;
    }

    public String getZipURL() {
        return zipURL;
    }
}
