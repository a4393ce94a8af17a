/*
 * Builds the GET requests that fetch campaigns and that download an in-app campaign's template
 * archive. Both append the same query string of SDK and device settings read from Configuration.
 * InAppTemplate also keeps its campaign, so HTTPRequest.request can recognise it and save the
 * response body to a file named after the campaign identifier instead of parsing JSON.
 */
package com.dorbevex.android.internal.network;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;

class HTTPCampaign extends HTTPMessage {
    private static final String TAG = HTTPCampaign.class.getSimpleName();

    HTTPCampaign() {
        // Uses the default HTTPHeader and no body, since a GET sends none.
        super(HTTPMethod.GET, createURL(), null);
    }

    private static URL createURL() {
        // Values are joined as they are read, e.g.
        // "?FAID=<id>&bundleId=<bundle>&...&sdkPlatform=<platform>", and the result is appended to
        // the campaigns base URL.
        String params = "?FAID=" +          Configuration.getDorbeVexId() +
                "&bundleId=" +          Configuration.getBundleId() +
                "&deviceId=" +          Configuration.getDeviceId() +
                "&lang=" +              Configuration.getLang() +
                "&dpi=" +               Configuration.getDeviceDensity() +
                "&inapp_api_version=" + Configuration.getInAppAPIVersion() +
                "&sdkVersion=" +        Configuration.getSdkVersion() +
                "&sdkPlatform=" +       Configuration.getSdkPlatform();

        String urlWithParams = UrlManager.getInstance().getCampaignsUrl() + params;

        URL url = null;
        try {
            url = new URL(urlWithParams);
        } catch (MalformedURLException e) {
            // On a malformed result the error is logged and null is returned, and that null
            // becomes the message URL.
            Ln.e(TAG, "Impossible to build Campaign url...", e);
        }
        return url;
    }

    static class InAppTemplate extends HTTPMessage {
        private static final String TAG = InAppTemplate.class.getSimpleName();

        private InAppCampaign campaign;

        InAppTemplate(InAppCampaign campaign) {
            super(HTTPMethod.GET, buildInAppUrl(campaign.getZipURL()), null);
            this.campaign = campaign;
        }

        private static URL buildInAppUrl(String zipUrl) {
            String params = "?FAID=" +          Configuration.getDorbeVexId() +
                    "&bundleId=" +          Configuration.getBundleId() +
                    "&deviceId=" +          Configuration.getDeviceId() +
                    "&lang=" +              Configuration.getLang() +
                    "&dpi=" +               Configuration.getDeviceDensity() +
                    "&inapp_api_version=" + Configuration.getInAppAPIVersion() +
                    "&sdkVersion=" +        Configuration.getSdkVersion() +
                    "&sdkPlatform=" +       Configuration.getSdkPlatform();
            String urlWithParams;
            URL url = null;
            try {
                // The zip URL is parsed on its own first, so a malformed campaign URL is reported
                // before the query is added; the second parse checks the combined string.
                url = new URL(zipUrl);
                urlWithParams = url + params;
                url = new URL(urlWithParams);
            } catch (MalformedURLException e) {
                Ln.e(TAG, "Impossible to build InApp Template url.", e);
                // Either failure leaves the URL null.
                url = null;
            }
            return url;
        }

        /**
         * Read by HTTPRequest.request to name the downloaded file.
         */
        InAppCampaign getCampaign() {
            return campaign;
        }
    }
}
