package com.dorbevex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;
import com.dorbevex.android.view.BannerView;

import java.util.Map;

import org.json.JSONObject;

/**
 * This class is the principal access point to all Follow Apps public API's.
 * Most of interractions with DorbeVex are done through this class; For the sake of
 * readbility, it has been divided in the following sections:
 * <ul>
 * <li><b>STARTUP AND GLOBAL CONFIG</b> contains API's for initializing the SDK and fetching global static informations.</li>
 * <li><b>SDK LOGGING</b> contains API's to log event-based informations.</li>
 * </ul>
 */
public class DorbeVex {

    /**
     * Intent extra keys; EXTRA_FA_URL is what launchFaWebView puts in the intent for
     * FaWebViewActivity, so a changed value must match what that activity reads.
     */
    public static final String EXTRA_FA_CUSTOM_PARAMS = "EXTRA_FA_CUSTOM_PARAMS";
    public static final String EXTRA_FA_URL = "EXTRA_FA_URL";
    public static final String EXTRA_FA_TITLE = "EXTRA_FA_TITLE";
    public static final String EXTRA_FA_SECTION = "EXTRA_FA_SECTION";
    public static final String EXTRA_FA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    public static final String TAG_IN_APP = "IN_APP_CAMPAIGN";
    private static final String TAG = DorbeVex.class.getName();
    /**
     * Volatile so a true written by initSdk on one thread is seen by isInitialized on another. It
     * becomes true only after Hub, AttributeManager and InAppTemplateManager all init without
     * throwing.
     */
    private static volatile boolean initDone = false;
    /**
     * Holds the application context rather than the caller's, so an Activity passed to init is not
     * kept alive by this static field.
     */
    private static Context mContext;

    /**
     * <b> STARTUP AND GLOBAL CONFIG</b>
     * ***********************************************************************************
     * The following methods are meant to be called at application startup, and represent the API called to initialize
     * the SDK.
     * ***********************************************************************************
     */

    /**
     * Mandatory method. Starts DorbeVex SDK.
     * init is starting the communication between your app and Follow Apps SDK.
     * <p>
     * You must call init once in all possible case. You cannot log data without init, or userIdentification.
     * <p>
     * For example, for user that never use the application, you have to
     * init, get deviceId and send it to your own back-end, in order to create an user profil.
     *
     * <p><b>Note</b> : If you are using campaigns (push, rich push or in app campaigns), init()
     * must be called in every Activity that implements the predefined Action. That
     * way, the SDK would have access to a valid Context.</p>
     *
     * @param context The context of the application (you can use getApplicationContext as well)
     */
    public static void init(Context context) {
        // Once init has succeeded, later calls return here at once, including the calls made by
        // onPushReceived and launchFaWebView.
        if (!initDone) {
            String faid = loadFaid(context);
            // A blank FAID falls back to the key stored by an earlier init(context, key). If both
            // are blank, initSdk logs the manifest hint and returns.
            if (faid == null || faid.trim().length() == 0) {
                faid = com.dorbevex.android.internal.Configuration.getFollowAppKey(context);
            }
            initSdk(context, faid);
        }
    }

    /**
     * Mandatory method. Starts DorbeVex SDK.
     * init is starting the communication between your app and Follow Apps SDK.
     * <p>
     * You must call init once in all possible case. You cannot log data without init, or userIdentification.
     * <p>
     * For example, for user that never use the application, you have to
     * init, get deviceId and send it to your own back-end, in order to create an user profil.
     *
     * <p><b>Note</b> : If you are using campaigns (push, rich push or in app campaigns), init()
     * must be called in every Activity that implements the predefined Action. That
     * way, the SDK would have access to a valid Context.</p>
     *
     * @param context The context of the application (you can use getApplicationContext as well)
     * @param key     appKey for Followanalytics
     */
    public static void init(Context context, String key) {
        // There is no initDone guard, so every call runs initSdk again and saves the key again.
        // Hub.init skips its one-time setup once it is done.
        initSdk(context, key);
    }

    private static void initSdk(Context context, String key) {
        Ln.d(TAG, "init(" + context + ")");
        // This is the only error thrown to the caller. Failures later in initSdk are caught and
        // logged.
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Set before the key check, so getContext() is non-null even when init stops on a missing
        // key and initDone stays false.
        mContext = context.getApplicationContext();

        // A missing key is logged, not thrown. The SDK stays uninitialized and every guarded API
        // does nothing.
        if (key == null || key.trim().length() == 0) {
            StringBuilder out = new StringBuilder().append("Please insert this line in your manifest inside application tag : ")
                    .append(' ').append(' ').append("<meta-data android:name=\"FAID\" android:value=\"MY_FAID_VALUE\" />");
            Ln.e(TAG, out.toString());
            return;
        }

        //Save the key for further usage
        com.dorbevex.android.internal.Configuration.saveFollowAppKey(context, key);

        // Hub.init only accepts an Application instance, and getApplicationContext supplies one
        // whatever kind of Context the caller passed.
        Context applicationContext = context.getApplicationContext();
        // initDone is set last, so a throw from any of the three inits leaves the SDK reported as
        // uninitialized. Catching Throwable keeps a failed init from crashing the host app.
        try {
            Hub.init(applicationContext, key.trim());
            AttributeManager.init(context);
            InAppTemplateManager.init(context);
            initDone = true;
        } catch (Throwable e) {
            e.printStackTrace();
            Ln.e(TAG, "Dorbevex init() fails");
        }
    }

    /**
     * Init DorbeVex if not already done.
     * Useful for modules.
     */
    public static void initIfNecessary(Context context) {
        // Reads initDone directly instead of calling isInitialized(), which would log an error on
        // every call before init.
        if (initDone) return;
        init(context);
    }

    /**
     * Returns the deviceId value associated to the current device.
     *
     * @return the current unique UUID used to identify this device, or null if the SDK is not initialized
     */
    public static String getDeviceId() {
        // Getters here return null before init instead of throwing, and isInitialized logs an
        // error for each such call.
        if (!isInitialized()) return null;
        return com.dorbevex.android.internal.Configuration.getDeviceId();
    }

    /**
     * Returns the GCM Sender Id associated with the registered application.
     *
     * @return null if the SDK is not initialized or the Dorbevex GCM Sender Id is not persisted to local storage
     */
    public static String getGcmSenderId() {
        if (!isInitialized()) return null;
        return com.dorbevex.android.internal.Configuration.getGcmSenderId();
    }

    /**
     * Enables or disables verbose mode.
     * <p>Set to <code>true</code> to trace messages and errors during development.</p>
     *
     * @param value true to enable logs, else false
     */
    public static void setVerbose(boolean value) {
        Ln.setVerbose(value);
    }

    /**
     * Set the time during which you want to extend the current session'event.
     *
     * @param milliseconds the time during which you want to extend the current session
     */
    public static void setMaximumBackgroundTimeWithinSession(int milliseconds) {
        if (!isInitialized()) return;
        com.dorbevex.android.internal.Configuration.setMaximumBackgroundTimeWithinSession(milliseconds / 1000);
    }

    /**
     * <b> SDK LOGGING</b>
     * ***********************************************************************************
     * The following methods are meant to be called on each encountered event.
     * ***********************************************************************************
     */

    /**
     * Counts a simple event. Use this for instance to count the number of times a specific button was clicked.<br>
     * <br>
     * You must call <code>init()</code> method before.
     *
     * @param name the name of the event you wish to log
     */
    public static void logEvent(String name) {
        // Type codes given to the log manager: 2 for events, here and in the other logEvent
        // overloads, and 1 for errors.
        log(2, name, null);
    }

    /**
     * Counts a simple event. Use this for instance to count the number of times a specific button was clicked.<br>
     * <br>
     * You must call <code>init()</code> method before.
     *
     * @param name    the name of the event you wish to log
     * @param details the description of the event you wish to log
     */
    public static void logEvent(String name, String details) {
        log(2, name, new Details(details));
    }

    /**
     * Counts a event with details. Useful to recall the context which triggered this event.<br>
     * <br>
     * You must call <code>init()</code> method before.<br>
     * <b>Details</b> <i>must</i> contain an <code>HashMap</code> object, with pairs like key,value inside..
     *
     * @param name    the name of this kind of event
     * @param details map that contains parameters of this event
     */
    public static void logEvent(String name, Map<String, ?> details) {
        log(2, name, new Details(details));
    }

    /**
     * Counts a simple error.<br>
     * <br>
     * You must call <code>init()</code> method before.
     *
     * @param name the name of this kind of error
     */
    public static void logError(String name) {
        log(1, name, null);
    }

    /**
     * Counts a simple error with details. Useful to recall the context which triggered this error.<br>
     * <br>
     * You must call <code>init()</code> method before.
     *
     * @param name    the name of this kind of error
     * @param details the description of this error
     */
    public static void logError(String name, String details) {
        log(1, name, new Details(details));
    }

    /**
     * Counts an error with details. Useful to recall the context which triggered this error.<br>
     * <br>
     * You must call <code>init()</code> method before.<br>
     * <b>Details</b> <i>must</i> contain an <code>HashMap</code> object, with pairs like key,value inside..
     *
     * @param name    the name of this kind of error
     * @param details map that contains parameters of this error
     */
    public static void logError(String name, Map<String, ?> details) {
        log(1, name, new Details(details));
    }

    /**
     * Whether analytics are opted in, i.e. whether logs may be collected.
     *
     * @return true if allowed, or if the SDK is not initialized
     */
    public static boolean getOptInAnalytics() {
        return getCollectLogsAuthorization();
    }

    /**
     * Retrieve the authorization of log collection
     *
     * @return true if allowed, or if the SDK is not initialized
     */
    public static boolean getCollectLogsAuthorization() {
        // Before init this reports true without reading stored configuration. The setter below
        // drops its value before init, so a choice made then is not kept.
        if (!isInitialized()) return true;
        return com.dorbevex.android.internal.Configuration.getCollectLogsAuthorization();
    }

    /**
     * Enables the user to allow the log collection.
     *
     * @param collectLogsAuthorization true to allow log collection
     */
    public static void setCollectLogsAuthorization(boolean collectLogsAuthorization) {
        if (!isInitialized()) return;
        com.dorbevex.android.internal.Configuration.setCollectLogsAuthorization(collectLogsAuthorization);
    }

    /**
     * Retrieve the authorization of location log collection
     *
     * @return true if allowed, or if the SDK is not initialized
     */
    public static boolean getCollectLocationLogsAuthorization() {
        if (!isInitialized()) return true;
        return com.dorbevex.android.internal.Configuration.getCollectLocationLogsAuthorization();
    }

    /**
     * Enables the user to allow the location collection
     */
    public static void setCollectLocationLogsAuthorization(boolean collectLocationLogsAuthorization) {
        if (!isInitialized()) return;
        com.dorbevex.android.internal.Configuration.setCollectLocationLogsAuthorization(collectLocationLogsAuthorization);
    }

    /**
     * Check if location logs can be collected.
     */
    public static boolean canCollectLocationLogs() {
        // There is no init check here or in the push authorization methods below; they read and
        // write Configuration directly.
        return com.dorbevex.android.internal.Configuration.canCollectLocationLogs();
    }

    public static boolean canCollectLogs() {
        return com.dorbevex.android.internal.Configuration.canCollectLogs();
    }

    /**
     * Get the push notifications' authorization
     */
    public static boolean getPushAuthorization() {
        return com.dorbevex.android.internal.Configuration.getPushAuthorization();
    }

    /**
     * Set the push notifications' authorization
     */
    public static void setPushAuthorization(boolean pushAuthorization) {
        com.dorbevex.android.internal.Configuration.setPushAuthorization(pushAuthorization);
    }

    /**
     * Lets the user handle the push notifications' authorization
     */
    public static void pushAuthorization(String title, String message, String firstButtonLabel, String secondButtonLabel, Activity activity) {
        if (!isInitialized()) return;
        com.dorbevex.android.internal.Configuration.pushAuthorization(title, message, firstButtonLabel, secondButtonLabel, activity);
    }

    /**
     * Lets the user handle the log collection's authorization
     */
    public static void sendLogAuthorization(String title, String message, String firstButtonLabel, String secondButtonLabel, Activity activity) {
        if (!isInitialized()) return;
        com.dorbevex.android.internal.Configuration.sendLogAuthorization(title, message, firstButtonLabel, secondButtonLabel, activity);
    }

    /**
     * Gets the current user ID or returns null if user hasn't identified yet.
     * <b>Note : This is a user property you should get from your own Back End;</b>
     *
     * @return the user ID or null
     */
    public static String getCurrentIdentifier() {
        if (!isInitialized()) return null;
        return getAttributeManager().getUserId();
    }

    /**
     * The current user is then identified at this instant.
     * <b>Note : This is a user property you should get from your own Back End;</b>
     *
     * @param userId the ID of user
     */
    public static void setCurrentIdentifier(String userId) {
        if (!isInitialized()) return;
        getAttributeManager().setUserId(userId);
    }

    /**
     * Previously set user ID will be not longer recognized after calling this.
     * The current user is then unidentified at this instant.
     */
    public static void unsetCurrentIdentifier() {
        // Unlike setCurrentIdentifier, this runs without an init check and goes straight to the
        // AttributeManager singleton.
        getAttributeManager().unsetUserId();
    }

    /**
     * Set the location authorization from the granted location permission
     */
    public static void sendLocationAuthorization(String title, String message, String firstButtonLabel, String secondButtonLabel, Activity activity) {
        if (!isInitialized()) return;
        // Authorization follows the current location permission, so a revoked permission turns
        // location collection off on the next call.
        com.dorbevex.android.internal.Configuration.setCollectLocationLogsAuthorization(PermissionsUtils.hasGrantedLocationPermission(activity));
    }

    /**
     * Set the location authorization from the granted location permission
     */
    public static void sendLocationAuthorization(Context context) {
        if (!isInitialized()) return;
        com.dorbevex.android.internal.Configuration.setCollectLocationLogsAuthorization(PermissionsUtils.hasGrantedLocationPermission(context));
    }

    /**
     * Test if the DorbeVex SDK has been properly initialized.
     *
     * @return true if <i>init</i> has already been called, otherwise false.
     */
    public static boolean isInitialized() {
        // Logs an error on every call while uninitialized. The guarded public methods go through
        // here, so each call made before init logs once.
        if (!initDone) {
            Ln.e(TAG, "DorbeVex has not been initialized !");
        }
        return initDone;
    }

    /**
     * Defines the custom Follow Apps <code>MessageHandler</code>.
     * <p><code>MessageHandler</code> encapsulates GCM registration and messages handling.</p>
     *
     * @param handler the handler to set.
     */
    public static void setMessageHandler(MessageHandler handler) {
        if (!isInitialized()) return;
        Hub.setMessageHandler(handler);
    }

    /**
     * Retrieve the DorbeVex key from the manifest, or else from the "faid" string resource
     */
    private static String loadFaid(Context context) {
        String dorbevexId = null;
        try {
            // metaData is null when the manifest declares no meta-data. The resulting exception is
            // caught and the string resource is tried next.
            Bundle bundle = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            dorbevexId = bundle.getString("FAID");
            if (dorbevexId != null && dorbevexId.trim().length() > 0) {
                return dorbevexId.trim();
            }
        } catch (Exception ex) {
            /* Try next method */
        }

        try {
            // getIdentifier returns 0 when there is no "faid" string. getString(0) then throws and
            // the method returns null.
            int resId = context.getResources().getIdentifier("faid", "string", context.getPackageName());
            dorbevexId = context.getString(resId);
            if (dorbevexId.trim().length() > 0) {
                // Returned untrimmed, unlike the manifest value; initSdk trims the key before
                // passing it to Hub.init.
                return dorbevexId;
            }
        } catch (Exception ex) {
            /* Return null; */
        }
        return null;
    }

    private static void log(final int type, final String name, final Details details) {
        if (!isInitialized()) return;
        // The event is skipped, with an error log, when validateEventName returns null.
        String eventName = EventNameValidator.validateEventName(name);
        if (eventName == null) {
            Ln.e(TAG, "Cannot log null as name; logging skipped " + eventName);
        } else {
            // Only the overloads that take a description or map build Details. The name-only
            // overloads pass null and use the shorter log call.
            if (details == null) {
                Hub.getLogManager().log(type, name);
            } else {
                Hub.getLogManager().log(type, name, details);
            }
        }
    }

    /**
     * Gets the {@link AttributeManager} singleton instance.
     * Allows to log user attributes.
     *
     * @return the AttributeManager instance.
     */
    public static AttributeManager getAttributeManager() {
        return AttributeManager.getInstance();
    }

    /**
     * Call in order to mark the Pause InAppBanner.
     * Use only to pause the banner display.
     */
    public static void pauseCampaignDisplay() {
        com.dorbevex.android.internal.Configuration.setPauseCampaignDisplay(true);
    }

    /**
     * Call in order to resume the Pause InAppBanner
     * Use only to the resume the paused banner
     */
    public static void resumeCampaignDisplay() {
        com.dorbevex.android.internal.Configuration.setPauseCampaignDisplay(false);
    }

    public static void onPushReceived(Context context, String data, String content) {
        onPushReceived(context, data);
    }

    /**
     * This method execute the standard DorbeVex behaviour when a push notification is received.
     * It also verifies that the push is from DorbeVex
     *
     * @param context The context
     * @param data    Raw data containing DorbeVex's informations (campaign id, ...)
     */
    public static void onPushReceived(Context context, String data) {
        // Initializes from the receiver's context, so a push handled before any other SDK call
        // still finds the SDK set up.
        init(context);
        // Payloads that do not parse as DorbeVex push data are ignored, leaving them to any
        // other push handling in the app.
        if (isFollowAnalyticsPushData(data)) {
            PushManager.processPushNotification(context, data, false);
        }
    }

    /**
     * Detect if the sender id and the DorbeVex sender id are the same. Can be used to integrate the DorbeVex push with another one.
     *
     * @param senderId Sender id of the push notification
     * @return True if this push comes from DorbeVex
     */
    public static boolean isFollowAnalyticsPush(String senderId) {
        // Compares with the configured default sender id, ignoring case. A null senderId gives
        // false.
        return com.dorbevex.android.internal.Configuration.defaultGcmSenderID().equalsIgnoreCase(senderId);
    }

    /**
     * Sets the token which identifies the device for push and allows to deploy campaigns on the device
     *
     * @param gcmToken The actual token of gcm
     */
    public static void setGcmToken(String gcmToken) {
        if (!isInitialized()) return;
        // Null or empty tokens are ignored, so they never overwrite a stored token.
        if (gcmToken != null && gcmToken.length() > 0) {
            com.dorbevex.android.internal.Configuration.setDeviceToken(gcmToken);
        }
    }

    /**
     * Get the token of the gcm which is set with setGcmToken
     *
     * @return The token
     */
    public static String getGcmToken() {
        if (!isInitialized()) return null;
        return com.dorbevex.android.internal.Configuration.getDeviceToken();
    }

    /**
     * Launch the internal webview with the given url
     *
     * @param context The actual context
     * @param url     The url used in the webview
     */
    public static void launchFaWebView(Context context, String url) {
        // init runs before the URL check, so even a call with an empty URL initializes the SDK.
        // NEW_TASK is needed because context may not be an Activity.
        init(context);
        if (TextUtils.isEmpty(url)) return;
        try {
            Intent intent = new Intent(context, FaWebViewActivity.class);
            intent.putExtra(EXTRA_FA_URL, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Ln.d(TAG, "Please add FAWebViewActivity in your manifest");
        }
    }

    /**
     * Reveal the InAppBanner on the given activity
     *
     * @param activity The initial Activity
     */
    public static void showBanner(Activity activity) {
        BannerView.showBanner(activity);
    }

    /**
     * Reveal the InAppBanner of the given campaign on the given activity. The section is helping the
     * user to customize the reveal
     *
     * @param activity        The initial Activity
     * @param campaign        The Campaign deployed
     * @param sectionTemplate String to distinguish different section of your app
     */
    public static void showBanner(Activity activity, InAppCampaign campaign, String sectionTemplate) {
        BannerView.showBanner(activity, campaign, sectionTemplate);
    }

    /**
     * Detect if a push could belongs to DorbeVex push notification
     *
     * @param data The data in json format
     * @return If data could be from Follow App
     */
    public static boolean isFollowAnalyticsPushData(String data) {
        // Any failure, including null or non-JSON data, yields false rather than an exception.
        boolean isFollowAnalytics = false;
        try {
            JSONObject dataAsJson = new JSONObject(data);
            PushData pushObject = PushData.parse(dataAsJson);
            if (pushObject != null) {
                isFollowAnalytics = true;
            }
        } catch (Exception ex) {
            //nothing to do, just let the SDK do its parsing
        }
        return isFollowAnalytics;
    }

    /**
     * Return the singleton for setting the number of notification in Badge format
     *
     * @return The singleton for managing notification badge
     */
    public static BadgeManager getBadgeManager() {
        // Unlike the getters above, this throws the not-initialized exception from Hub instead of
        // returning null.
        return Hub.getBadgeManager();
    }

    /**
     * Return the context set (from init). Can be null
     *
     * @return The context set
     */
    public static Context getContext() {
        // Set in initSdk even when the key check fails, so a non-null context does not mean the
        // SDK is initialized.
        return mContext;
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public static void registerGcm() {

    }

    /**
     * Settings an app may give the SDK by subclassing this and naming the subclass in the
     * manifest meta-data "com.followanalytics.configuration". It needs a public no-arg
     * constructor.
     */
    public static class Configuration {

        /**
         * Whether the data wallet policy is used. Off unless a subclass turns it on.
         */
        public boolean isDataWalletEnabled() {
            return false;
        }

        /**
         * The opt-in used until the user chooses, the same default as the stored authorization.
         */
        public boolean getOptInAnalyticsDefault() {
            return true;
        }

        /**
         * Assets path of the default policy file, or null when there is none.
         */
        public String getDefaultPolicyFilePath() {
            return null;
        }

        /**
         * Called when a policy with a new major version is received, if the data wallet is on.
         */
        public void onDataWalletPolicyChanged() {
        }
    }
}
