package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.DataWallet;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.HTTPResponse;
import com.dorbevex.android.internal.network.Requests;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.followanalytics.datawallet.Policy;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to its server, one at a time on a worker thread: an IntentService while
 * the app is in the foreground and a JobIntentService otherwise, as StorageService does.
 * <p>
 * Every URL is "&lt;protocol&gt;://&lt;domain&gt;&lt;path&gt;" from UrlManager; every request
 * carries the headers "Accept: application/json" and "APIContext: DEV" (debuggable app) or "PROD".
 * HTTPRequest.send tries up to 10 times; a status below 400 ends the tries.
 * <ul>
 * <li><b>Logs</b>: POST /api/logs, "Content-Type: application/json", body
 * <pre>
 * {"FAID": app key, "deviceId": id, "bundleId": package, "sdkVersion": "5.6.0", "sdkPlatform": "Android",
 *  "device": {"deviceType", "deviceModel", "os", "lang", "mcc", "mnc", "idiom", "jailbroken",
 *             "appVersion", "buildNumber", "timezone" (seconds from UTC)},
 *  "logs": [{"sessionId": session local id, "type": 0 session | 1 error | 2 event | 3 system,
 *            "name": name, "details": string, object or null, "userId": string or null,
 *            "date": epoch milliseconds}]}
 * </pre>
 * All logs not sent yet go in one request, oldest first. A 2xx reply marks them sent; its body is
 * not read.</li>
 * <li><b>Campaigns</b>: GET /api/campaigns?FAID=&amp;bundleId=&amp;deviceId=&amp;lang=&amp;dpi=&amp;inapp_api_version=1.0&amp;sdkVersion=5.6.0&amp;sdkPlatform=Android.
 * Reply {"success": true, "result": [campaign, ...]}, each campaign an object with at least
 * "identifier", and optionally "name", "type", "start_date", "end_date" (epoch ms), "in_app_delay",
 * "zip_url" (in-app template) and "trigger" (format in CampaignTriggerManager); the list replaces
 * the stored campaigns (Database.saveCampaigns).</li>
 * <li><b>Data wallet policy</b>: GET /api/data_wallet/policy?FAID=&amp;bundleId=&amp;if_modified_since_version=&lt;stored
 * version, "0" if none&gt;, "User-Agent: Android". Reply 304 when unchanged, else {"success": true,
 * "result": policy}, the policy an object with a "version" ("major.minor..."). A new version is
 * stored as unread; a new major version also calls DataWallet.callbackMajorPolicy.</li>
 * <li><b>Push settings</b>: POST /api/notifications, body {"FAID", "deviceId", "deviceToken", "bundleId",
 * "acceptAlert", "acceptSound", "acceptBadge"}; sent when GCM registration is enabled and a token
 * is set.</li>
 * <li><b>GDPR</b>: POST /api/gdpr/access or /api/gdpr/delete ?token=&lt;sha256&gt;, body {"FAID", "deviceId",
 * "sdkPlatform", "userId", "sdkVersion", "requestDate", "packageName"}.</li>
 * </ul>
 */
public class RequestService {

    private static final String TAG = DorbeVex.class.getName();
    private static final String ACTION_SEND_PENDING = "com.dorbevex.internal.request.SEND_PENDING";
    private static final String ACTION_LOAD_CAMPAIGNS = "com.dorbevex.internal.request.LOAD_CAMPAIGNS";
    private static final String ACTION_RETRIEVE_POLICY = "com.dorbevex.internal.request.RETRIEVE_POLICY";
    private static final String ACTION_REGISTER_GCM = "com.dorbevex.internal.request.REGISTER_GCM";
    private static final String ACTION_GDPR = "com.dorbevex.internal.request.GDPR";

    private static final String EXTRA_FORCE = "com.dorbevex.internal.request.FORCE";
    private static final String EXTRA_GDPR = "com.dorbevex.internal.request.GDPR_REQUEST";

    /**
     * Hub.init asks for the data wallet policy right after this, so the data wallet gets the
     * app's configuration (manifest meta-data "com.followanalytics.configuration") here.
     */
    public static void init(Context context) {
        DataWallet.init(context, Configuration.getCustomizedConfiguration(context));
    }

    /**
     * Sends the logs not sent yet: at once when forced, else once the request delay has passed
     * (Configuration.shouldRequest).
     */
    public static void pendingAddedIntent(boolean force) {
        Intent intent = createIntent(ACTION_SEND_PENDING);
        intent.putExtra(EXTRA_FORCE, force);
        startService(intent);
    }

    /**
     * Loads the campaigns, when campaigns are enabled: at once when forced, else once the request
     * delay has passed.
     */
    public static void loadCampaignsIntent(boolean force) {
        Intent intent = createIntent(ACTION_LOAD_CAMPAIGNS);
        intent.putExtra(EXTRA_FORCE, force);
        startService(intent);
    }

    public static void retrieveDataWalletPolicyIntent() {
        startService(createIntent(ACTION_RETRIEVE_POLICY));
    }

    public static void registerGcmIntent() {
        startService(createIntent(ACTION_REGISTER_GCM));
    }

    public static void requestGDPRData(GDPR gdpr) {
        Intent intent = createIntent(ACTION_GDPR);
        intent.putExtra(EXTRA_GDPR, gdpr);
        startService(intent);
    }

    /**
     * Shared by both services, as in StorageService: Hub gets the context and the SDK is started.
     */
    protected static void onCreate(Context context) {
        Hub.setContext(context);
        DorbeVex.init(context);
    }

    protected static void onHandleIntent(Context context, Intent intent) {
        Hub.setContext(context);
        final String action = intent.getAction();
        final boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);

        if (ACTION_SEND_PENDING.equals(action)) {
            if (force || Configuration.shouldRequest()) {
                sendPendingLogs();
            }
        } else if (ACTION_LOAD_CAMPAIGNS.equals(action)) {
            if (Configuration.isCampaignEnabled() && (force || Configuration.shouldRequest())) {
                loadCampaigns();
            }
        } else if (ACTION_RETRIEVE_POLICY.equals(action)) {
            retrieveDataWalletPolicy();
        } else if (ACTION_REGISTER_GCM.equals(action)) {
            if (Configuration.isGcmRegistrationEnabled() && Configuration.getDeviceToken() != null) {
                Requests.pushSettings();
            }
        } else if (ACTION_GDPR.equals(action)) {
            GDPR gdpr = intent.getParcelableExtra(EXTRA_GDPR);
            if (gdpr != null) {
                Requests.gdpr(gdpr);
            }
        }
    }

    private static boolean isSuccess(HTTPResponse response) {
        return response != null && response.getStatusCode() >= 200 && response.getStatusCode() < 300;
    }

    private static void sendPendingLogs() {
        List<Log> logs = Hub.getDatabase().getUnsentLogs();
        if (logs.isEmpty()) {
            return;
        }
        if (isSuccess(Requests.logs(logs))) {
            Hub.getDatabase().markLogsSent(logs);
            Configuration.saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
        } else {
            Ln.w(TAG, logs.size() + " logs not sent, they stay pending");
        }
    }

    private static void loadCampaigns() {
        HTTPResponse response = Requests.campaigns();
        JSONObject json = isSuccess(response) ? (JSONObject) response.getResponse() : null;
        if (json == null || !json.optBoolean("success", false)) {
            return;
        }
        JSONArray campaigns = json.optJSONArray("result");
        try {
            Hub.getDatabase().saveCampaigns(campaigns != null ? campaigns : new JSONArray());
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot read the campaigns", e);
        }
    }

    private static void retrieveDataWalletPolicy() {
        Policy localPolicy = DataWallet.retrieveLatestLocalPolicy();
        String localVersion = (localPolicy != null ? localPolicy : Policy.VERSION_ZERO).getVersion();
        HTTPResponse response = Requests.dataWalletPolicy(localVersion);
        // A 304 (not modified) reply has no body, so it stops here too.
        JSONObject json = isSuccess(response) ? (JSONObject) response.getResponse() : null;
        if (json == null || !json.optBoolean("success", false) || json.optJSONObject("result") == null) {
            return;
        }
        try {
            Policy remotePolicy = Policy.fromJson(json.optJSONObject("result"));
            if (remotePolicy.getVersion().equals(localVersion)) {
                return;
            }
            Hub.getDatabase().insertPolicy(remotePolicy.getVersion(), remotePolicy.toString(), false);
            if (!majorVersion(remotePolicy.getVersion()).equals(majorVersion(localVersion))) {
                DataWallet.callbackMajorPolicy();
            }
        } catch (JSONException e) {
            Ln.e(TAG, "Cannot read the data wallet policy", e);
        }
    }

    /**
     * The part before the first dot, e.g. "2" for "2.1".
     */
    private static String majorVersion(String version) {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }

    private static Intent createIntent(String action) {
        Intent intent = Hub.getForegroundStateMonitor().isForeground() ?
                new Intent(Hub.getContext(), Foreground.class)
                : new Intent(Hub.getContext(), Background.class);
        intent.setAction(action);
        return intent;
    }

    private static void startService(Intent intent) {
        if (Hub.getForegroundStateMonitor().isForeground()) {
            Hub.getContext().startService(intent);
        } else {
            Background.enqueueWork(Hub.getContext(), intent);
        }
    }

    public static class Foreground extends IntentService {
        public Foreground() {
            super("RequestService.Foreground");
        }

        @Override
        public void onCreate() {
            super.onCreate();
            RequestService.onCreate(getApplicationContext());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            RequestService.onHandleIntent(getApplicationContext(), intent);
        }
    }

    public static class Background extends JobIntentService {
        /**
         * JobIntentService requires the same job ID on every enqueue for this class; it differs
         * from StorageService's and NetworkStateJob's.
         */
        protected static final int JOB_ID = 5560;

        public static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, Background.class, JOB_ID, work);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            RequestService.onCreate(getApplicationContext());
        }

        @Override
        protected void onHandleWork(Intent intent) {
            RequestService.onHandleIntent(getApplicationContext(), intent);
        }
    }
}
