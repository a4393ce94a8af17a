package com.dorbevex.android.internal;

import android.content.Context;
import android.util.Log;

import com.dorbevex.android.DorbeVex;
import com.followanalytics.datawallet.Policy;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DataWallet {

    private static final String TAG = DataWallet.class.getSimpleName();

    /**
     * Both are set only by init. Methods that read configuration throw NullPointerException if
     * called before it.
     */
    private static DorbeVex.Configuration configuration;
    private static Context context;

    public static void init(Context appContext, DorbeVex.Configuration config) {
        configuration = config;
        context = appContext;
    }

    /**
     * Retrieve Policy saved in local
     *
     * @return The saved Policy instance
     */
    public static Policy retrieveLatestLocalPolicy() {
        return Database.getInstance().getPolicy();
    }

    /**
     * Retrieve the Policy from FollowAnalytics server
     */
    public static void retrieveRemotePolicy() {
        if (configuration.isDataWalletEnabled())
            RequestService.retrieveDataWalletPolicyIntent();
    }

    private static String getFilePath() {
        return configuration.getDefaultPolicyFilePath();
    }

    private static boolean isFileAvailable() {
        return configuration.getDefaultPolicyFilePath() != null;
    }

    /**
     * Reads the default policy from the assets file set in the configuration.
     *
     * @return The parsed Policy, or Policy.VERSION_ZERO if DataWallet is disabled, no file is set,
     * the file has no successful result or cannot be parsed
     */
    public static Policy getDefaultPolicy() {
        // Version zero is returned when DataWallet is disabled, no file path is set, the response
        // reports no success or parsing fails.
        Policy localPolicy = Policy.VERSION_ZERO;
        if (configuration.isDataWalletEnabled() && isFileAvailable()) {
            try {
                InputStream is = context.getAssets().open(getFilePath());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder out = new StringBuilder();
                String line;
                // Line breaks are dropped while joining. Outside string values JSON treats them
                // only as whitespace, so the parse is unchanged.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(new JSONTokener(out.toString()));
                // Expects a response envelope of the form {"success": true, "result": {...}}. A
                // missing or false success keeps version zero.
                if (json.optBoolean("success", false)) {
                    JSONObject jsonResult = json.optJSONObject("result");
                    if (jsonResult != null)
                        localPolicy = Policy.fromJson(jsonResult);
                }
            } catch (Exception e) {
                // IO and parse errors are logged and the default policy is returned.
                Log.e(TAG, "Found problem to parse the following file: " + getFilePath());
            }
        }
        return localPolicy;
    }

    /**
     * Notifies the configuration that the policy changed, if DataWallet is enabled.
     */
    public static void callbackMajorPolicy() {
        if (configuration.isDataWalletEnabled())
            configuration.onDataWalletPolicyChanged();
    }

    /**
     * @return True if the user read the DataWallet content
     */
    public static boolean isPolicyRead() {
        return Database.getInstance().getReadStatePolicy();
    }

    /**
     * Set whether the user read the DataWallet content.
     */
    public static void setPolicyRead(boolean isRead) {
        Database.getInstance().setReadStatePolicy(isRead);
    }
}
