/*
 * Checks whether the host app is set up correctly for the SDK and reports the result either in the
 * log or in a dialog. It reads the FAID from application meta-data or a string resource, checks
 * the location permissions, and looks up the declared services, receivers and activities through
 * the PackageManager. It also probes the Tune SDK by reflection. showSDKConfigurationInLog logs
 * the first failing error, then the fine-location warning. displaySDKConfigurationCheckingInDialog
 * shows all checks as HTML in an AlertDialog whose buttons either throw a test crash or relaunch
 * the app.
 */
package com.dorbevex.android.internal.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.service.CampaignService;
import com.dorbevex.android.internal.service.FollowPushService;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;

import java.lang.reflect.Method;

public class InstallationChecker {

    /**
     * Used as the message of the RuntimeException thrown by the dialog's "Test Crash" button.
     */
    public static final String KEY_CRASH_NAME           = "com.followanalytics.crash_test";
    public static final String KEY_SHOW_VALIDATOR       = "com.followanalytics.key_crash_test";

    /**
     * Fully qualified class names compared with ServiceInfo.name and ActivityInfo.name. Nested
     * classes such as CampaignService.Foreground yield names of the form Outer$Inner, so the
     * manifest must declare those exact names to match.
     */
    private static final String SIGNATURE_CAMPAIGN_FOREGROUND_SERVICE   = CampaignService.Foreground.class.getName();
    private static final String SIGNATURE_CAMPAIGN_BACKGROUND_SERVICE   = CampaignService.Background.class.getName();
    private static final String SIGNATURE_REQUEST_FOREGROUND_SERVICE    = RequestService.Foreground.class.getName();
    private static final String SIGNATURE_REQUEST_BACKGROUND_SERVICE    = RequestService.Background.class.getName();
    private static final String SIGNATURE_STORAGE_FOREGROUND_SERVICE    = StorageService.Foreground.class.getName();
    private static final String SIGNATURE_STORAGE_BACKGROUND_SERVICE    = StorageService.Background.class.getName();
    private static final String SIGNATURE_GCM_SERVICE                   = FollowPushService.class.getName();
    private static final String IID_RECEIVE_FILTER                      = "com.google.android.gms.iid.InstanceID";
    private static final String SIGNATURE_FASDK_RECEIVER                = FaSdkReceiver.class.getName();
    private static final String SIGNATURE_RICH_CAMPAIGN_ACTIVITY        = RichCampaignActivity.class.getName();
    private static final String SIGNATURE_DIALOG_ACTIVITY               = DialogActivity.class.getName();



    /**
     * Runs every check once, then builds one HTML block with a line per check, separated by <br/>.
     * Each line picks between two status symbols, and some failing lines add a hint.
     */
    private static Spanned createValidatorMessage(Activity activity) {
        boolean sdkDefined;
        boolean tuneSDKCorrectlyConfigured;
        boolean crashDetected;

        Context context = activity.getApplicationContext();

        // Counts as defined when loadFaid finds a value in either the meta-data or the "faid"
        // string resource.
        sdkDefined = loadFaid(context) != null;

        boolean hasCoarseLocationAccess = PermissionsUtils.hasCoarseLocationPermission(context);
        boolean hasFineLocationAccess = PermissionsUtils.hasFineLocationPermission(context);

        boolean servicesDeclared = hasDeclaredSDKServices(context);
        boolean receiversDeclared = hasDeclaredSDKReceivers(context);
        boolean activitiesDeclared = hasDeclaredSDKActivities(context);

        // The || short-circuits, so hasTuneSDK4 runs only when the version 3 check returns false.
        tuneSDKCorrectlyConfigured = hasTuneSDK3() || hasTuneSDK4();

        crashDetected = isCrashedByTest();
        StringBuilder sb = new StringBuilder();
        sb.append("<b>Configuration</b>").append("<br/>");
        sb.append(sdkDefined ? "\u2705" : "\u274e").append(" FAID is defined").append("<br/>");

        sb.append("<br/>").append("<b>Manifest</b>").append("<br/>");

        sb.append(hasCoarseLocationAccess ? "\u2705" : "\u274e").append(" Coarse location permission").append("<br/>");
        // A missing fine location permission gets a different symbol from the other failures,
        // matching getWarningMessage, which reports it as a warning rather than an error.
        sb.append(hasFineLocationAccess ? "\u2705" : "\u2755").append(" Fine location permission");
        if(!hasFineLocationAccess) {
            sb.append(" (geofencing features won't work)");
        }
        sb.append("<br/>");

        sb.append(servicesDeclared ? "\u2705" : "\u274e").append(" SDK services are all declared");
        if(!servicesDeclared) {
            sb.append(" (please check the documentation)");
        }
        sb.append("<br/>");

        sb.append(receiversDeclared ? "\u2705" : "\u274e").append(" SDK receivers are all declared");
        if(!receiversDeclared) {
            sb.append(" (please check the documentation)");
        }
        sb.append("<br/>");

        sb.append(activitiesDeclared ? "\u2705" : "\u274e").append(" SDK activities are all declared");
        if(!activitiesDeclared) {
            sb.append(" (please check the documentation)");
        }
        sb.append("<br/>");

        sb.append("<br/>").append("<b>Tune SDK " +"</b>").append("<br/>");
        if(tuneSDKCorrectlyConfigured) {
            sb.append("\u2705").append("  Tune SDK correctly set up");
        } else {
            sb.append("\u2755").append(" Tune SDK absent or not correctly set up (optional)");
        }
        sb.append("<br/>").append("<br/>");

        sb.append("<br/>").append("<b>Crash Test " +"</b>").append("<br/>");
        if(crashDetected) {
            sb.append("\u2705").append(" Crash detected");
        } else {
            sb.append("\u2755").append("No crash detected");
        }
        sb.append("<br/>").append("<br/>");

        // The device id is appended without HTML escaping, so any markup characters in it would be
        // parsed by Html.fromHtml.
        sb.append("<b>Fa Device ID</b>").append("<br/>").append(DorbeVex.getDeviceId());

        // The one-argument Html.fromHtml is deprecated from API 24. FROM_HTML_MODE_LEGACY keeps
        // the same rendering on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(sb.toString());
        } else {
            return Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
        }
    }

    /**
     * Returns true only if all four groups are found: campaign, request, storage and push.
     * Example: a manifest that declares CampaignService.Foreground, RequestService.Background and
     * StorageService.Foreground but no FollowPushService returns false. If the package lookup
     * throws, every flag is still false.
     */
    private static boolean hasDeclaredSDKServices(Context context){
        boolean campaignService = false;
        boolean requestService = false;
        boolean storageService = false;
        boolean gcmService = false;

        try {
            ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES).services;
            // the array is null when the manifest declares no service
            if (services == null) {
                return false;
            }
            for (ServiceInfo service : services) {
                // The matching names are grouped: the campaign, request and storage flags are each
                // set by their own foreground or background name, and the push flag by one name.
                if (service.name.equals(SIGNATURE_CAMPAIGN_BACKGROUND_SERVICE)
                        || service.name.equals(SIGNATURE_CAMPAIGN_FOREGROUND_SERVICE)){
                    campaignService = true;
                } else if (service.name.equals(SIGNATURE_REQUEST_BACKGROUND_SERVICE)
                        || service.name.equals(SIGNATURE_REQUEST_FOREGROUND_SERVICE)){
                    requestService = true;
                } else if (service.name.equals(SIGNATURE_STORAGE_BACKGROUND_SERVICE)
                        || service.name.equals(SIGNATURE_STORAGE_FOREGROUND_SERVICE)){
                    storageService = true;
                }
                else if (service.name.equals(SIGNATURE_GCM_SERVICE)){
                    gcmService = true;
                }
                // Written only while Ln is both enabled and verbose.
                Ln.d(InstallationChecker.class.getSimpleName(),"SERVICE: " + service.name );
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return campaignService && requestService && storageService && gcmService;
    }

    /**
     * Loads the version 3 tracker class by name, calls its static getInstance, then getUserId, and
     * compares the user id case-insensitively with DorbeVex.getCurrentIdentifier(). Any exception
     * prints a stack trace and gives false. This covers an absent class, a missing method, or a
     * null user id failing on toString().
     */
    private static boolean hasTuneSDK3(){
        try{
            Class<?> mobileAppTracker = Class.forName("com.mobileapptracker.MobileAppTracker");
            Method getInstance = mobileAppTracker.getDeclaredMethod("getInstance");
            Object mat = getInstance.invoke(null);

            Method getUser = mobileAppTracker.getMethod("getUserId");
            String userID = getUser.invoke(mat).toString();

            String faAppId = DorbeVex.getCurrentIdentifier();
            if (faAppId == null)
                return false;
            return faAppId.equalsIgnoreCase(userID);
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works like hasTuneSDK3 against the version 4 class. When the user id does not match, it also
     * compares the identifier with the value of getAndroidId.
     */
    private static boolean hasTuneSDK4(){
        try{
            Class<?> tune = Class.forName("com.tune.Tune");
            Method getInstance = tune.getDeclaredMethod("getInstance");
            Object instance = getInstance.invoke(null);

            Method getUser = tune.getMethod("getUserId");
            String userID = getUser.invoke(instance).toString();

            String faAppId = DorbeVex.getCurrentIdentifier();
            if(faAppId == null)
                return false;
            if(faAppId.equalsIgnoreCase(userID))
                return true;
            Method getAndroidId = tune.getMethod("getAndroidId");
            Object androidId = getAndroidId.invoke(instance);
            return faAppId.equalsIgnoreCase(androidId.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true as soon as one declared receiver is named FaSdkReceiver. A null receivers array
     * or a failed package lookup gives false.
     */
    private static boolean hasDeclaredSDKReceivers(Context context){
        try {
            ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS).receivers;
            // the array is null when the manifest declares no receiver
            if (receivers == null) {
                return false;
            }
            for (ActivityInfo receiver : receivers) {
                if(receiver.name.equals(SIGNATURE_FASDK_RECEIVER)){
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Both RichCampaignActivity and DialogActivity must be declared. Each flag is set
     * independently, so declaration order does not matter.
     */
    private static boolean hasDeclaredSDKActivities(Context context){
        boolean richCampaignActivity = false;
        boolean dialogActivity = false;

        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities) {
                if (activity.name.equals(SIGNATURE_RICH_CAMPAIGN_ACTIVITY)) {
                    richCampaignActivity = true;
                } else if (activity.name.equals(SIGNATURE_DIALOG_ACTIVITY)) {
                    dialogActivity = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return richCampaignActivity && dialogActivity;
    }

    /**
     * Runs the checks in a fixed order: FAID, coarse location, services, receivers, activities. It
     * returns only the first failure's text, or null when all pass. Example: with no FAID and no
     * coarse permission, only the FAID message is returned. Fine location is handled separately by
     * getWarningMessage.
     */
    private static String getErrorMessage(Context context) {

        // FAID
        if (loadFaid(context) == null)
            return "FAID is not correctly define in a string. Please check documentation";
        // COARSER ACCESS PERMISSION
        if (!PermissionsUtils.hasCoarseLocationPermission(context))
            return "Permission " + Manifest.permission.ACCESS_COARSE_LOCATION +
                    " is required by fa sdk. Add " + "<uses-permission android:name=\"" +
                    Manifest.permission.ACCESS_COARSE_LOCATION + "\"/>" + "in your manifest";

        // CHECK SERVICES
        if (!hasDeclaredSDKServices(context))
            return "These services \n " +
                    "<service android:name=\"com.dorbevex.android.internal.service.StorageService\"/>\n" +
                    "        <service android:name=\"com.dorbevex.android.internal.service.CampaignService\"/>\n"+
                    "        <service android:name=\"com.dorbevex.android.internal.service.RequestService\"/>"+
                    "  <service android:name=\".internal.service.FollowPushService\" android:exported=\"false\">\n" +
                    "            <intent-filter>\n" +
                    "                <action android:name=\"com.google.android.c2dm.intent.RECEIVE\" />\n" +
                    "            </intent-filter>\n" +
                    "        </service>" +
                    "  are required by fa-sdk." +
                    " Check the documentation to add them in your manifest";

        // CHECK RECEIVER
        if (!hasDeclaredSDKReceivers(context))
            return "This receivers \n " +
                    "<receiver android:name=\".internal.listener.FaSdkReceiver\">\n" +
                    "            <intent-filter>\n" +
                    "                <action android:name=\"android.net.conn.CONNECTIVITY_CHANGE\" />\n" +
                    "            </intent-filter>\n" +
                    "        </receiver>"+
                    "  and these actions are required by fa-sdk." +
                    " Check the documentation to add them in your manifest";

        // CHECK ACTIVITIES
        if (!hasDeclaredSDKActivities(context))
            return "These activities \n " +
                    "  <!-- FOLLOW SDK ACTIVITIES -->\n" +
                    "        <activity\n" +
                    "                android:name=\"com.dorbevex.android.internal.activities.RichCampaignActivity\"\n" +
                    "                android:configChanges=\"keyboardHidden|orientation\"/>\n" +
                    "        <activity\n" +
                    "                android:name=\"com.dorbevex.android.internal.activities.DialogActivity\"\n" +
                    "                android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                    "                android:configChanges=\"keyboardHidden|orientation\"/>"+
                       "  are required by fa-sdk. Check the documentation to add  theme in your manifest";
        // Null means every required check passed.
        return null;
    }

    /**
     * Looks in the application meta-data key "FAID" first, then falls back to the "faid" string
     * resource. When the resource is absent, getIdentifier returns 0 and getString(0) throws. That
     * is caught, a hint about the meta-data tag is logged, and null is returned.
     */
    private static String loadFaid(Context context) {
        String faid = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // metaData is null when the application declares no meta-data. The
            // NullPointerException is caught below, and lookup moves on to the string resource.
            faid = bundle.getString("FAID");
        } catch (Exception e) {
        }

        if (faid != null) {
            return faid;
        }

        try {
            int faidStringId = context.getResources().getIdentifier("faid",
                    "string", context.getPackageName());

            return context.getString(faidStringId);

        } catch (Exception e) {
            Ln.e(DorbeVex.class.getSimpleName(), "Please insert this line in your manifest inside application tag : " +
                    "  <meta-data android:name=\"FAID\" android:value=\"FAID VALUE\" />");
            return null;
        }
    }

    /**
     * Returns a warning only when fine location is missing, otherwise null. Geofencing is the only
     * feature this text ties to that permission.
     */
    private static String getWarningMessage(Context context){
        if(!PermissionsUtils.hasFineLocationPermission(context))
            return "Geofencing need permission " + Manifest.permission.ACCESS_FINE_LOCATION +
                    " to work. Add  " + "<uses-permission android:name=\"" +
                    Manifest.permission.ACCESS_FINE_LOCATION + "\"/>" +
                    "in your manifest if you use geofencing";

        return null;
    }

    /**
     * The error and the warning are independent, so one call can log both, either, or neither.
     * Both are silent when Ln is disabled.
     */
    public static void showSDKConfigurationInLog(Context context) {
        String errorMessage = getErrorMessage(context);
        if (errorMessage != null) {
            Ln.e(DorbeVex.class.getSimpleName(), errorMessage);
        }

        String warningMessage = getWarningMessage(context);
        if(null != warningMessage ){
            Ln.w(DorbeVex.class.getSimpleName(), warningMessage);
        }

    }

    /**
     * Needs a live Activity, because AlertDialog.Builder takes its window and theme from it. The
     * message is built synchronously here, so every PackageManager and reflection check runs on
     * the calling thread.
     */
    public static void displaySDKConfigurationCheckingInDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("FA SDK Integration Check");
        builder.setMessage(createValidatorMessage(activity));

        // Throwing inside onClick raises the exception on the UI thread and crashes the app on
        // purpose. KEY_CRASH_NAME in the message identifies the crash as the test.
        builder.setPositiveButton("Test Crash", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                throw new RuntimeException(KEY_CRASH_NAME);
            }
        });

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // getLaunchIntentForPackage returns null when the app has no launcher activity. In
                // that case the button only dismisses the dialog.
                Intent i = activity.getPackageManager()
                        .getLaunchIntentForPackage(activity.getPackageName());
                if( i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK together with CLEAR_TASK clears the existing task, so the launcher
                    // activity starts fresh, as in a restart.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(i);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Stores the flag through Configuration so it takes effect on later launches.
     */
    public static void showValidatorAtStart(boolean show){
        Configuration.showValidator(show);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and starting an
     * activity from such a context without it throws. Any exception is swallowed, so a missing
     * validator activity declaration fails silently.
     */
    public static void displayValidator(Context context) {

        try {
            Intent intent = new Intent(context, FaSDKValidatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception e ){
        }
    }

    /**
     * Reads Configuration.shouldShowValidator(). The dialog's "Crash Test" line shows this value.
     */
    public static boolean isCrashedByTest() {
        return Configuration.shouldShowValidator();
    }


    private InstallationChecker() {

    }

}
