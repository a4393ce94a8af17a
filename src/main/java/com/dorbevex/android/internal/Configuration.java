/*
 * Holds process-wide SDK state for an Android app in one enum instance, mixing values persisted in
 * a private SharedPreferences file, values kept only in memory, and values read on demand from
 * manifest metadata, the device and system services. init must run first: it stores the context
 * and opens the preferences, which most accessors then use without a check, while a few return a
 * default when settings is still null. Writes go through the savePreference overloads. Changes to
 * the two log-collection authorizations are reported to registered listeners, and saveRequestDelay
 * with shouldRequest throttle requests through stored timing values and a repeating alarm.
 */
package com.dorbevex.android.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Process-wide holder of SDK settings. Persistent values live in the "dorbevex_preferences"
 * file, and the static methods act on INSTANCE.
 */
public enum Configuration {
    /**
     * The enum constant is the only instance; the JVM creates it once, and its context and
     * preference fields stay unset until init supplies them.
     */
    INSTANCE; // SINGLETON

    /**
     * Set through setPlatform and returned by getPlatform; DEFAULT until changed, and kept in
     * memory only, so it resets with the process.
     */
    public enum Platform {
        DEFAULT,
        CORDOVA;
    }

    /**
     * Receives the combined location-logging permission (general logs and location logs both
     * allowed) whenever one of the two authorization setters flips it; the call runs synchronously
     * on the thread that ran the setter.
     */
    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean canCollect);
    }

    /**
     * Uses the DorbeVex class name, so this class logs under the same tag as DorbeVex.
     */
    private final static String TAG = DorbeVex.class.getName();

    /**
     * Read from Build once, when the class loads; these values do not change while the process
     * runs.
     */
    private static final String deviceType = Build.MANUFACTURER;
    private static final String deviceModel = Build.MODEL;
    private static final String deviceOs = Build.VERSION.RELEASE;
    /**
     * Possible results of determineInterfaceIdiom, cached in interfaceIdiom.
     */
    private static final String IDIOM_PHONE = "phone",
            IDIOM_TABLET = "tablet",
            IDIOM_WEARABLE = "wearable";

    /**
     * Shared by init, saveFollowAppKey and getFollowAppKey, so values written through a passed-in
     * Context land in the same file that INSTANCE.settings reads.
     */
    private static final String PREFS_NAME = "dorbevex_preferences";
    private static final String SETTING_PUSH_ENABLE = "com.followanalytics.message.push.enable";
    private static final String SETTING_IN_APP_ENABLE = "com.followanalytics.message.inapp.enable";
    private static final String SETTING_OPTOUT = "optout";
    private static final String SETTING_PUSH_AUTHORIZATION = "push_authorization";
    private static final String SETTING_COLLECT_LOGS_AUTHORIZATION = "collect_logs_authorization";
    private static final String SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION = "collect_location_logs_authorization";
    private static final String SETTING_DEVICE_TOKEN = "device_token";
    private static final String SETTING_SENDER_ID = "sender_id";
    private static final String KEY_LOCAL_DEVICE_ID = "com.followanalytics.android.device_id";
    private static final String KEY_FAID = "com.followanalytics.android.faid";

    /**
     * Request throttling state: the delay in milliseconds written by saveRequestDelay and the
     * timestamp written by saveLastTimeDelay, both compared in shouldRequest.
     */
    private static final String KEY_LAST_DELAY = "com.followanalytics.android.delay";
    private static final String KEY_LAST_TIME = "com.followanalytics.android.lastime";

    private static final String CUSTOMER_ID = "customer_id";
    private static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SETTING_CAMPAIGN_ENABLE = "com.followanalytics.campaign.enable";
    private static final String SETTING_COUNTRY_CODE = "country_code";

    private static final String GCM_SENDER_ENABLED = "com.followanalytics.gcm.gcm_enabled";

    /**
     * Keys looked up in the application's manifest metadata through PackageManager.GET_META_DATA;
     * the results are never persisted here.
     */
    private static final String MANIFEST_DOMAIN = "com.followanalytics.environment.domain",
            MANIFEST_CONFIGURATION = "com.followanalytics.configuration",
            MANIFEST_ENVIRONMENT = "com.followanalytics.environment",
            MANIFEST_GCM_SENDER_ID = "com.followanalytics.gcm.senderid",
            MANIFEST_MESSAGE_HANDLER = "com.followanalytics.deeplinking.handler";


    /**
     * Maximum background time within session, in seconds.
     */
    private int sessionDuration = 120;
    /**
     * Static and in memory only; set and read with no locking.
     */
    private static InAppCampaign currentCampaign;

    private Platform platform = Platform.DEFAULT;
    private Context context;
    /**
     * Set by the first init call; later calls see true and return without replacing the context or
     * preferences.
     */
    private boolean init = false;

    private SharedPreferences settings;
    /**
     * Filled lazily by getInterfaceIdiom so later calls skip the screen measurement.
     */
    private String interfaceIdiom;

    /**
     * Cached by getPackageInfo; stays null after a failed lookup, so the next call tries again.
     */
    private PackageInfo packageInfo = null;

    /**
     * Plain list with no synchronization; triggerOnCanCollectLocationLogsChanged walks it in
     * registration order.
     */
    private final List<ConfigurationChangeListener> listeners = new ArrayList<>();

    private static boolean pauseCampaignDisplay =  false;

    /**
     * Held only in memory; getFollowAppKey falls back to it when no key has been saved.
     */
    private String dorbeVexId;

    /**
     * In-memory copy of the stored country code, loaded by the first getCountryCode call that
     * finds it null.
     */
    private String countryCode;

    public static Platform getPlatform() {
        return INSTANCE.platform;
    }

    public static void setPlatform(Platform platform) {
        INSTANCE.platform = platform;
    }

    public static void setCurrentCampaign(InAppCampaign c) {
        currentCampaign = c;
    }

    public static InAppCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Ignored before init because settings is still null; afterwards the flag persists across
     * launches.
     */
    public static void setGcmRegistrationEnabled(boolean gcmEnabled)
    {
        if(INSTANCE.settings == null)
            return;
        INSTANCE.savePreference(GCM_SENDER_ENABLED, gcmEnabled);
    }

    /**
     * Defaults to true both before init and when nothing was stored, so registration stays enabled
     * unless explicitly turned off.
     */
    public static boolean isGcmRegistrationEnabled()
    {
        if(INSTANCE.settings == null)
            return true;
        return INSTANCE.settings.getBoolean(GCM_SENDER_ENABLED, true);
    }

    /**
     * Must run before most accessors below, which use context and settings unchecked. Only the
     * first context passed is kept; later calls are ignored.
     */
    public static void init(Context context) {
        if (INSTANCE.init) {
            return;
        }

        INSTANCE.context = context;

        INSTANCE.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        INSTANCE.init = true;
    }

    /**
     * Static synchronized methods lock the Configuration class, so this setter, the matching
     * getter and the device token accessors exclude each other.
     */
    public static synchronized void setDorbeVexId(String id) {
        INSTANCE.dorbeVexId = id;
    }

    public static synchronized String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    //region GCM sender id

    public static String getGcmSenderId() {
        // Falls back to defaultGcmSenderID when nothing was saved; settings is used unchecked, so
        // init must have run.
        return INSTANCE.settings.getString(SETTING_SENDER_ID, defaultGcmSenderID());
    }

    public static void saveGcmSenderId(String senderId) {
        // A null id is replaced by the default rather than removed, because the String overload of
        // savePreference deletes the key on null.
        if (senderId == null) {
            senderId = defaultGcmSenderID();
        }
        INSTANCE.savePreference(SETTING_SENDER_ID, senderId);
    }

    // endregion

    public void addListener(ConfigurationChangeListener listener) {
        // Instance methods, so callers register through Configuration.INSTANCE; a listener added
        // twice is notified twice, and each remove call drops only its first occurrence.
        listeners.add(listener);
    }

    public void removeListener(ConfigurationChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows a two-button dialog on the given activity: the positive button stores true and the
     * negative button false for location-log collection, while closing the dialog any other way
     * stores nothing. The setter notifies listeners if the combined permission changes.
     */
    public static void sendLocationAuthorization(String localizedTitle, String message, String buttonTitle, String button2Title, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        DialogInterface.OnClickListener callback = (dialog, whichButton) -> {
            dialog.dismiss();
            // callback when the button is clicked.
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    setCollectLocationLogsAuthorization(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    setCollectLocationLogsAuthorization(false);
                    break;
            }
        };
        alertDialog.setTitle(localizedTitle)
                .setMessage(message)
                .setPositiveButton(buttonTitle, callback)
                .setNegativeButton(button2Title, callback);

        AlertDialog alertDialogBox = alertDialog.create();
        alertDialogBox.show();
    }

    /**
     * Same dialog flow, but the answer goes to setCollectLogsAuthorization, which can also flip
     * the combined location permission because that needs general logs too.
     */
    public static void sendLogAuthorization(String localizedTitle, String message, String buttonTitle, String button2Title, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        DialogInterface.OnClickListener callback = (dialog, whichButton) -> {
            dialog.dismiss();
            // callback when the button is clicked.
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    setCollectLogsAuthorization(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    setCollectLogsAuthorization(false);
                    break;
            }
        };

        alertDialog.setTitle(localizedTitle)
                .setMessage(message)
                .setPositiveButton(buttonTitle, callback)
                .setNegativeButton(button2Title, callback);

        AlertDialog alertDialogBox = alertDialog.create();
        alertDialogBox.show();
    }

    /**
     * Same dialog flow; the answer goes to setPushAuthorization, which writes only when the value
     * differs and notifies no listener.
     */
    public static void pushAuthorization(String localizedTitle, String message, String buttonTitle, String button2Title, Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        DialogInterface.OnClickListener callback = (dialog, whichButton) -> {
            dialog.dismiss();
            // callback when the button is clicked.
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    setPushAuthorization(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    setPushAuthorization(false);
                    break;
            }
        };


        alertDialog.setTitle(localizedTitle)
                .setMessage(message)
                .setPositiveButton(buttonTitle, callback)
                .setNegativeButton(button2Title, callback);

        AlertDialog alertDialogBox = alertDialog.create();
        alertDialogBox.show();
    }

    /**
     * Reads FLAG_DEBUGGABLE from the app's ApplicationInfo; before init there is no context, so
     * the answer is false.
     */
    public static boolean isApplicationInDebug() {
        if (INSTANCE.context == null) {
            return false;
        }

        int appFlags = INSTANCE.context.getApplicationInfo().flags;
        return (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The in-memory session duration in seconds, widened to float: the default 120 becomes 120.0.
     */
    public static float getSessionTimeout() {
        return getMaximumBackgroundTimeWithinSession();
    }

    /**
     * Offset from UTC in seconds at the current instant, so daylight saving time is included: a
     * zone at UTC+2 gives 7200000 ms / 1000 = 7200, and UTC-5 gives -18000.
     */
    public static int getTimezone() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        return offsetFromUtc;
    }

    public static int getMaximumBackgroundTimeWithinSession() {
        return INSTANCE.sessionDuration;
    }

    /**
     * Not persisted; after a process restart the 120-second default applies again.
     */
    public static void setMaximumBackgroundTimeWithinSession(int duration) {
        INSTANCE.sessionDuration = duration;
    }

    // region user id

    public static String getUserId() {
        // Null when no user id was stored, or after saveUserId(null), which removes the key.
        String userId = INSTANCE.settings.getString(CUSTOMER_ID, null);

        return userId;
    }

    public static void saveUserId(String userId) {
        INSTANCE.savePreference(CUSTOMER_ID, userId);
    }

    // endregion

    // region authorizations

    public static boolean getCollectLogsAuthorization() {
        // Defaults to true when nothing was stored, whereas location logs default to false.
        boolean authorization = INSTANCE.settings.getBoolean(SETTING_COLLECT_LOGS_AUTHORIZATION, true);
        return authorization;
    }

    public static void setCollectLogsAuthorization(boolean collectLogsAuthorization) {
        // Listeners track the combined permission, so it is sampled before and after the write and
        // they run only if it flipped. With location logs allowed, changing general logs from true
        // to false turns the combined value false and listeners receive false; with location logs
        // denied, nothing is reported.
        boolean couldCollectLocationLogsBefore = canCollectLocationLogs();

        INSTANCE.savePreference(SETTING_COLLECT_LOGS_AUTHORIZATION, collectLogsAuthorization);

        boolean couldCollectLocationLogsAfter = canCollectLocationLogs();
        if (couldCollectLocationLogsBefore != couldCollectLocationLogsAfter) {
            triggerOnCanCollectLocationLogsChanged(couldCollectLocationLogsAfter);
        }
    }

    public static boolean getCollectLocationLogsAuthorization() {
        boolean authorization = INSTANCE.settings.getBoolean(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, false);
        return authorization;
    }

    public static void setCollectLocationLogsAuthorization(boolean collectLogsAuthorization) {
        // Same before-and-after check: with general logs allowed, storing true here turns the
        // combined value from false to true and listeners receive true; rewriting the stored value
        // reports nothing.
        boolean couldCollectLocationLogsBefore = canCollectLocationLogs();

        INSTANCE.savePreference(SETTING_COLLECT_LOCATION_LOGS_AUTHORIZATION, collectLogsAuthorization);

        boolean couldCollectLocationLogsAfter = canCollectLocationLogs();
        if (couldCollectLocationLogsBefore != couldCollectLocationLogsAfter) {
            triggerOnCanCollectLocationLogsChanged(couldCollectLocationLogsAfter);
        }
    }

    /**
     * Called only after savePreference has run, so a listener that reads canCollectLocationLogs
     * sees the new state.
     */
    private static void triggerOnCanCollectLocationLogsChanged(boolean canCollectLocationLogs) {
        for (ConfigurationChangeListener listener :
                INSTANCE.listeners) {
            listener.onCanCollectLocationLogsChanged(canCollectLocationLogs);
        }
    }

    /**
     * Needs both stored flags; with the defaults (true and false) this is false until location
     * logs are authorized.
     */
    public static boolean canCollectLocationLogs() {
        return getCollectLogsAuthorization() && getCollectLocationLogsAuthorization();
    }

    public static boolean canCollectLogs() {
        return getCollectLogsAuthorization();
    }

    /**
     * Combines the stored choice, defaulting to true, with the live notification state from
     * NotificationsUtils, so notifications turned off in system settings make this false even when
     * the stored flag is true.
     */
    public static boolean getPushAuthorization() {
        boolean preferenceAuthorization = INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, true);
        boolean realtimeAuthorization = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        return preferenceAuthorization && realtimeAuthorization;
    }

    public static void setPushAuthorization(boolean push) {
        // Skips the write when the stored flag, read with the same true default, already matches;
        // storing true on a fresh install therefore writes nothing.
        if(INSTANCE.settings.getBoolean(SETTING_PUSH_AUTHORIZATION, true) == push){
            return;
        }
        Editor editor = INSTANCE.settings.edit();
        editor.putBoolean(SETTING_PUSH_AUTHORIZATION, push);
        PrefsUtils.commitOrApply(editor);
    }

    // endregion

    // region Device token and device id

    public synchronized static String getDeviceToken() {
        String deviceToken = INSTANCE.settings.getString(SETTING_DEVICE_TOKEN, null);
        return deviceToken;
    }

    /**
     * Passing null to putString is documented to act like remove, so a null token clears the
     * stored one.
     */
    public synchronized static void setDeviceToken(String deviceToken) {
        Editor editor = INSTANCE.settings.edit();
        editor.putString(SETTING_DEVICE_TOKEN, deviceToken);
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Returns the stored device id, falling back to the Android id (which is then stored).
     */
    public static String getDeviceId() {
        String deviceId = INSTANCE.settings.getString(KEY_LOCAL_DEVICE_ID, null);

        // A stored value that is empty or only whitespace counts as missing. If ANDROID_ID is also
        // null, savePreference removes the key, so the lookup is retried on the next call rather
        // than caching null.
        if (deviceId == null || deviceId.trim().length() == 0) {
            deviceId = Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            INSTANCE.savePreference(KEY_LOCAL_DEVICE_ID, deviceId);
        }

        return deviceId;
    }

    // endregion

    // region infos

    public static String getDeviceType() {
        return deviceType;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getOs() {
        return deviceOs;
    }

    @SuppressWarnings("deprecation")
    public static String getLang() {
        // Below API 24 the single deprecated locale field is used; from API 24 on, the first entry
        // of the locale list, so French in France yields fr_FR either way.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return INSTANCE.context.getResources().getConfiguration().locale.toString();
        else
            return INSTANCE.context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    /**
     * Mobile country and network codes from the resource configuration as decimal strings; an
     * undefined code is 0 and yields "0".
     */
    public static String getMcc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mcc);
    }

    public static String getMnc() {
        return Integer.toString(INSTANCE.context.getResources().getConfiguration().mnc);
    }

    /**
     * @return true if super user is found, otherwise false.
     */
    public static boolean isJailbroken() {
        // Reports true if any listed path exists; once one is found, the || short-circuit skips
        // further File checks. Any Throwable thrown during the checks makes the result false.
        boolean isRoot = false;
        try{
            String suPaths[] = new String[]{
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/system/su",
                    "/system/bin/.ext/.su",
                    "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu",
                    "/system/app/Superuser.apk"

            };
            for (String s : suPaths) {
                isRoot = isRoot || new File(s).exists();
            }
        }catch(Throwable t){
            isRoot = false;
        }
        return isRoot;
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    /**
     * Version name from the cached package info, or null when the package lookup failed.
     */
    public static String getBundleVersionName() {
        PackageInfo info = INSTANCE.getPackageInfo();
        if (info != null) {
            return info.versionName;
        }

        return null;
    }

    /**
     * Returns -1 when the package lookup failed, since there is no versionCode to read.
     */
    public static int getBuildNumber() {
        PackageInfo info = INSTANCE.getPackageInfo();
        if (info != null) {
            return info.versionCode;
        }

        return -1;
    }

    /**
     * Only exact bucket values match: 120, 160 and 240 dpi give "normal", 320, 480 and 640 give
     * "hdpi", and anything else, such as 420 dpi, gives "retina", as does a missing WindowManager.
     */
    public static String getDeviceDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if( wm == null) {
            return "retina";
        }
        wm.getDefaultDisplay().getMetrics(metrics);
        switch(metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return "normal";
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "hdpi";
            default:
                return "retina";
        }
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero: 10 dp at density
     * 2.75 is 27.5, returned as 27. Without a WindowManager it returns 0.
     */
    public static int fromDp(double dp) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if( wm == null) {
            return 0;
        }
        wm.getDefaultDisplay().getMetrics(metrics);

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, metrics);
    }

    /**
     * Divides pixels by density and rounds: 1080 x 2340 at density 2.75 gives {393, 851}. Without
     * a WindowManager both are 0.
     */
    public static int[] getDeviceDimensionInDp() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if( wm == null) {
            return new int[] {0, 0};
        }
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = Math.round(metrics.widthPixels / metrics.density);
        int height = Math.round(metrics.heightPixels / metrics.density);
        return new int[] {width, height};
    }

    /**
     * No lock guards the cache, so concurrent first calls may each compute the idiom before one
     * result is kept.
     */
    public static String getInterfaceIdiom() {
        if (INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        }

        return INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
    }

    public static int getAppLaunchCount() {
        // Zero until the first increment.
        return INSTANCE.settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    public static void incrementAppLaunchCount() {
        // Reads the stored count and writes it back plus one: a missing count is read as 0 and
        // becomes 1, and 4 becomes 5.
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, getAppLaunchCount() + 1);
    }

    /**
     * Synchronized on INSTANCE so concurrent callers share one lookup; a null result is not
     * cached, so a failed lookup is retried.
     */
    private synchronized PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }

        return packageInfo;
    }

    /**
     * Looks up the app's own package with no extra flags; a NameNotFoundException is logged and
     * yields null, which callers turn into null or -1.
     */
    private PackageInfo loadPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            Ln.e(TAG, "cannot load version name", e);
        }
        return packageInfo;
    }

    // endregion

    private String determineInterfaceIdiom() {
        try {
            // Width and height in inches are pixels divided by dpi on each axis. For 1080 x 1920
            // pixels at 440 dpi both ways: 2.45 and 4.36 inches, about 5.0 inches diagonally,
            // below the 6-inch threshold.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // screen diagonal in inches
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);
            // Size is tested first, so only screens under 6 inches reach the watch check, and
            // anything else that is not a watch is a phone.
            if (screenInches >= 6) {
                return IDIOM_TABLET;
            }

            // region Wearable detection

            // Google wearable solution
            if (isWearable()) {
                return IDIOM_WEARABLE;
            }

            // endregion

            return IDIOM_PHONE;
        } catch (Exception e) {
            // Any failure, such as missing resources, is logged and falls back to phone.
            Ln.e(TAG, "An issue occured when determining idioms", e);
            return IDIOM_PHONE;
        }
    }

    // region Preferences storage

    private void savePreference(String key, String value) {
        // A null value deletes the key rather than storing null, which is how saveUserId(null) and
        // setCountryCode(null) clear a setting.
        Editor editor = settings.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        PrefsUtils.commitOrApply(editor);
    }

    /**
     * Each overload opens its own editor for one key and finishes through
     * PrefsUtils.commitOrApply; all of them need settings from init.
     */
    private void savePreference(String key, boolean value) {
        Editor editor = settings.edit();
        editor.putBoolean(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, int value) {
        Editor editor = settings.edit();
        editor.putInt(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void savePreference(String key, long value) {
        Editor editor = settings.edit();
        editor.putLong(key, value);
        PrefsUtils.commitOrApply(editor);
    }

    private void deletePreference(String key) {
        Editor editor = settings.edit();
        editor.remove(key);
        PrefsUtils.commitOrApply(editor);
    }

    // endregion

    public static synchronized void setPauseCampaignDisplay(boolean pause) {
        // Resuming calls CampaignService.shouldDisplayCampaign right away; pausing only sets the
        // flag.
        pauseCampaignDisplay = pause;
        Ln.d(TAG, "Pause/Resume is : "+pause);
        if(!pause)
            CampaignService.shouldDisplayCampaign();
    }

    /**
     * Read without the class lock that the setter takes.
     */
    public static boolean isCampaignPaused() {
        return pauseCampaignDisplay;
    }

    /**
     * Checks the system watch feature; any exception, including a missing context before init,
     * gives false.
     */
    public static boolean isWearable() {
        try {
            return INSTANCE.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCampaignEnabled(){
        // Watches never get campaigns regardless of the stored flag; otherwise the stored flag
        // decides, defaulting to true, also before init.
        if( isWearable()){
            return false;
        }
        if(INSTANCE.settings != null){
            return INSTANCE.settings.getBoolean(SETTING_CAMPAIGN_ENABLE, true);
        }
        return true;
    }

    public static void disableCampaigns(){
        // Ignored before init; otherwise stores false, which isCampaignEnabled returns from then
        // on.
        if(INSTANCE.settings == null)
            return;
        INSTANCE.savePreference(SETTING_CAMPAIGN_ENABLE, false);
    }

    /**
     * The token is deleted for the sender id from DorbeVex and the "GCM" scope. Re-registration
     * happens only when deletion succeeds; an IOException skips it.
     */
    public static void resetToken() {
        try {
            InstanceID.getInstance(INSTANCE.context).deleteToken(DorbeVex.getGcmSenderId(),
                    "GCM");
            RequestService.registerGcmIntent();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static MessageHandler loadMessageHandlerFromManifest() {
        // Instantiates the handler class named in manifest metadata through its no-argument
        // constructor. Every failure, such as no metadata bundle, no entry (Class.forName on null
        // throws), an unknown class or one that is not a MessageHandler, yields a new
        // DefaultMessageHandler. Nothing is cached, so each call builds a new instance.
        try {
            ApplicationInfo ai = INSTANCE.context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String className = bundle.getString(MANIFEST_MESSAGE_HANDLER);

            Class<?> clazz = Class.forName(className);
            return (MessageHandler) clazz.newInstance();

        } catch (Throwable t) {
            return new DefaultMessageHandler();
        }
    }

    /**
     * A missing metadata bundle, a missing entry or a failed lookup all give false.
     */
    public static boolean shouldSaveMessagePush() {
        try{
            ApplicationInfo ai = INSTANCE.context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getBoolean(SETTING_PUSH_ENABLE, false);
        }catch(Throwable t){
            return false;
        }
    }

    /**
     * Same lookup as shouldSaveMessagePush, for its own manifest key.
     */
    public static boolean shouldSaveMessageInApp() {
        try{
            ApplicationInfo ai = INSTANCE.context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getBoolean(SETTING_IN_APP_ENABLE, false);
        }catch(Throwable t){
            return false;
        }
    }

    /**
     * Read Config value from manifest file. </br>
     * Returns the default sender id, followed by the one configured in the manifest if any.
     */
    public static String loadGcmSenderIdFromManifest() {
        // With a manifest value of 123 the result is the default id, a comma, then 123; a missing
        // or empty entry, or a failed lookup, leaves only the default id.
        try {
            ApplicationInfo ai = INSTANCE.context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String senderId = bundle.getString(MANIFEST_GCM_SENDER_ID);
            if(TextUtils.isEmpty(senderId)) {
                return defaultGcmSenderID();
            } else {
                return defaultGcmSenderID() + "," + senderId;
            }
        } catch (Throwable t) {
            return defaultGcmSenderID();
        }
    }

    private static final String KEY_CRASH_TEST = "com.followanalytics.key_crash_test";

    /**
     * Stores a flag that shouldShowValidator honours only in debuggable builds; ignored before
     * init.
     */
    public static void showValidator(boolean show) {
        if(INSTANCE.settings == null)
            return;
        INSTANCE.savePreference(KEY_CRASH_TEST, show);
    }

    /**
     * The debuggable check runs first, so a non-debuggable build gets false whatever was stored.
     */
    public static boolean shouldShowValidator() {
        if( !isApplicationInDebug() ) {
            return false;
        }
        if( INSTANCE.settings == null) {
            return false;
        }
        return INSTANCE.settings.getBoolean(KEY_CRASH_TEST, false);
    }

    /**
     * Saves the delay, then schedules a repeating RTC_WAKEUP broadcast with action
     * com.dorbevex.android.send to FaSdkReceiver. First run and interval are both the delay plus 2
     * seconds: d = 60000 ms fires about 62 s from now, then roughly every 62 s. Request code 0
     * with FLAG_UPDATE_CURRENT yields an equal PendingIntent each time, so AlarmManager replaces
     * the earlier alarm instead of adding one.
     */
    public static void saveRequestDelay(long d) {
        if(INSTANCE.settings == null)
            return;
        INSTANCE.savePreference(KEY_LAST_DELAY, d);
        Intent intent = new Intent(INSTANCE.context, FaSdkReceiver.class);
        intent.setAction("com.dorbevex.android.send");
        AlarmManager alarmManager = (AlarmManager) INSTANCE.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(INSTANCE.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long when = TimeUtils.getCurrentTimeMillis()+d + 2000L;

        // Without an AlarmManager the delay stays saved but no alarm is set.
        if( alarmManager == null ) {
            return;
        }
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, when, d+2000L, pendingIntent);
    }

    public static void saveLastTimeDelay(long time) {
        if(INSTANCE.settings == null)
            return;
        INSTANCE.savePreference(KEY_LAST_TIME, time);
    }

    /**
     * Before init this is false; with no stored delay it is true. While no timestamp is stored, a
     * call only stores the current time and returns false. Afterwards, with delay 60000 and last
     * time 1000, now = 62000 gives 61000 > 60000, true, and now = 50000 gives false. Returning
     * true leaves the stored timestamp unchanged here.
     */
    public static boolean shouldRequest() {
        if( INSTANCE.settings == null) {
            return false;
        }

        long delay = INSTANCE.settings.getLong(KEY_LAST_DELAY, 0L);

        if( delay == 0L ) {
            return true;
        }

        long lastime = INSTANCE.settings.getLong(KEY_LAST_TIME, 0L);

        if( lastime == 0L ) {
            saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
            return false;
        } else {
            long now = TimeUtils.getCurrentTimeMillis();
            // Math.abs makes a clock that moved backwards count as elapsed time as well.
            long diff = Math.abs(now - lastime);
            return diff > delay;
        }

    }

    /**
     * Takes its own Context so it works before init; the platform returns one shared
     * SharedPreferences instance per file name within a process, so INSTANCE.settings sees this
     * write.
     */
    public static void saveFollowAppKey(Context context, String apiKey) {
        Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_FAID, apiKey);
        PrefsUtils.commitOrApply(editor);
    }

    @SuppressWarnings("deprecation")
    public static String getFollowAppKey(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(KEY_FAID, getDorbeVexId());
    }

    private static final String sdkVersion = "5.6.0";
    private static final String sdkPlatform = "Android";

    public static String getSdkPlatform() {
        return sdkPlatform;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * This method returns the environment name set in the AndroidManifest as meta. <br>
     * If it ain't defined in manifest metadata, we try to retrieve the name saved in cache. <br>
     * Else we don't care and return an empty string.
     */
    public static String getEnvironment(){
        Context context = DorbeVex.getContext();
        String environment = null;
        ApplicationInfo ai = null;
        // A failed metadata lookup is swallowed and leaves ai null, which sends the method to the
        // cached value.
        try {
            ai = context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Throwable t) {

        }
        if(ai != null && ai.metaData != null) {
            Bundle bundle = ai.metaData;
            environment = bundle.getString(MANIFEST_ENVIRONMENT);
        }
        if(environment == null) {
            // The cache is a separate preferences file, dorbevex_pending, not the SDK's main file;
            // with no cached entry the result is an empty string.
            SharedPreferences pendingSettings = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
            environment = pendingSettings.getString("com.dorbevex.prefs.key_environment", "");
        }
        return environment;
    }

    /**
     * Returns the domain set in the AndroidManifest as meta, or else the one saved in cache.
     */
    public static String getDomain() {
        // Same lookup order as getEnvironment, but the cached fallback has a built-in default
        // domain instead of an empty string.
        Context context = DorbeVex.getContext();
        ApplicationInfo ai = null;
        String domain = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(INSTANCE.context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Throwable t) {

        }
        if(ai != null && ai.metaData != null) {
            Bundle bundle = ai.metaData;
            domain = bundle.getString(MANIFEST_DOMAIN);
        }
        if(domain == null){
            SharedPreferences pendingSettings = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
            domain = pendingSettings.getString("com.dorbevex.prefs.key_domain", "sdk-backend.example");
        }
        return domain;
    }

    public static String getProtocol() {
        Context context = DorbeVex.getContext();
        SharedPreferences pendingSettings = context.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
        // Read only from the dorbevex_pending file, never from the manifest, defaulting to https.
        return pendingSettings.getString("com.dorbevex.prefs.key_protocol", "https");
    }

    /**
     * Used whenever no sender id is stored, saveGcmSenderId receives null, or the manifest gives
     * none.
     */
    public static String defaultGcmSenderID() {
        return "YOUR_GCM_SENDER_ID";
    }

    /**
     * Fixed values, not read from preferences or the manifest.
     */
    public static int getRequestRetryCount() {
        return 10;
    }

    public static int getRequestTimeout() {
        return 25000;
    }

    public static String getInAppAPIVersion() {
        return "1.0";
    }

    public static void setCountryCode(String code) {
        // Updates the in-memory copy and the stored value together so getCountryCode stays
        // consistent; null clears both.
        INSTANCE.countryCode =  code;
        INSTANCE.savePreference(SETTING_COUNTRY_CODE, code);
    }

    public static String getCountryCode() {
        // Storage is read only while the cached copy is null, so with nothing stored every call
        // reads preferences again.
        if( INSTANCE.countryCode == null) {
            INSTANCE.countryCode = INSTANCE.settings.getString(SETTING_COUNTRY_CODE, null);
        }
        return INSTANCE.countryCode;
    }

    /**
     * @return a Configuration instance with Data Wallet configuration defined by the developer
     */
    public static DorbeVex.Configuration getCustomizedConfiguration(Context context){
        // Starts from the default configuration and replaces it with an instance of the class
        // named in manifest metadata, built by its no-argument constructor. A missing bundle or
        // entry, an unknown class or a wrong type throws inside the inner try, is logged, and
        // keeps the default. Uses the passed Context, so it does not depend on init.
        DorbeVex.Configuration configuration = new DorbeVex.Configuration();
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (Throwable t) {

        }
        if(ai != null){
            Bundle bundle = ai.metaData;
            try {
                String className = bundle.getString(MANIFEST_CONFIGURATION);
                Class<?> clz = Class.forName(className);
                configuration = (DorbeVex.Configuration) clz.newInstance();
            } catch (Exception e) {
                Ln.d(TAG, "No Configuration found in manifest. FollowAnalytics SDK will use the default configuration.");
            }
        }

        // Logs the three defaults of whichever configuration was chosen.
        Ln.d(TAG, "OptInAnalyticsDefault: " + configuration.getOptInAnalyticsDefault());
        Ln.d(TAG, "DataWalletEnabledDefault: " + configuration.isDataWalletEnabled());
        Ln.d(TAG, "DataWalletPathPolicyDefault: " + configuration.getDefaultPolicyFilePath());

        return configuration;
    }
}
