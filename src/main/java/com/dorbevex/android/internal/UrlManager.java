package com.dorbevex.android.internal;

import com.dorbevex.android.internal.utils.Ln;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the SDK's server URLs as "&lt;protocol&gt;://&lt;domain&gt;&lt;path&gt;". Protocol and
 * domain are the ones Configuration stores (preferences "dorbevex_pending", domain also from the
 * manifest meta-data "com.followanalytics.environment.domain"); Hub.init reads them through
 * loadPreferences.
 */
public class UrlManager {

    private static final String TAG = UrlManager.class.getSimpleName();
    private static final UrlManager INSTANCE = new UrlManager();

    private String protocol;
    private String domain;

    private UrlManager() {
    }

    public static UrlManager getInstance() {
        return INSTANCE;
    }

    public synchronized void loadPreferences() {
        protocol = Configuration.getProtocol();
        domain = Configuration.getDomain();
    }

    private synchronized String buildUrl(String path) {
        return protocol + "://" + domain + path;
    }

    /**
     * @return the URL, or null when protocol and domain make no valid URL
     */
    private URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Ln.e(TAG, "Invalid url " + url, e);
            return null;
        }
    }

    public String getCampaignsUrl() {
        return buildUrl("/api/campaigns");
    }

    public String getDataWalletPolicyUrl() {
        return buildUrl("/api/data_wallet/policy");
    }

    public URL getDeviceRegistrationURL() {
        return toUrl(buildUrl("/api/devices/test"));
    }

    public URL getNotificationsUrl() {
        return toUrl(buildUrl("/api/notifications"));
    }

    public String getGDPRDataCollectUrl() {
        return buildUrl("/api/gdpr/access");
    }

    public String getGDPRDeleteDataUrl() {
        return buildUrl("/api/gdpr/delete");
    }

    public URL getLogsUrl() {
        return toUrl(buildUrl("/api/logs"));
    }
}
