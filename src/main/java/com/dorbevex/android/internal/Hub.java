/*
 * Holds the SDK's process-wide components in a single enum instance. init wires up configuration,
 * location, logging, foreground tracking, the request service, crash handling, badges and
 * connectivity jobs, and the static getters hand those components to the rest of the SDK. The
 * one-time setup runs only while the init flag is false, but the context, URL preferences and
 * database are refreshed on every call. getDatabase, getLogManager and getMessageHandler create a
 * value lazily when none is stored, while getBadgeManager throws instead.
 */
package com.dorbevex.android.internal;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.DorbeVexException;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.push.DefaultMessageHandler;
import com.dorbevex.android.internal.service.NetworkStateJob;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

public enum Hub {

    INSTANCE;

    /**
     * Logs under the DorbeVex class name rather than Hub's own.
     */
    private final static String TAG = DorbeVex.class.getName();
    /**
     * Static, so setMessageHandler can store a handler before init, but the first init overwrites
     * it with the value loaded from the manifest.
     */
    private static MessageHandler messageHandler;
    private Context context;
    private LogManager logManager;
    private CrashHandler crashHandler;
    private GeofencingLocationRegister geofencingLocationRegister;
    private FaLocationManager faLocationManager;
    private CancellableHandler campaignHandler;
    private Database database;
    private boolean init = false;
    private Map<String, PendingIntent> campaignPendingIntents = new HashMap<>();
    private ForegroundStateMonitor foregroundStateMonitor;
    private BadgeManager badgeManager;
    private final FaSdkReceiver broadcastReceiver = new FaSdkReceiver();

    public static void init(Context context, String appKey) {
        // Requires the Application object itself. DorbeVex passes getApplicationContext(), which
        // meets this in a normal app process.
        if (null == context || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context passed to Hub.init() is not an Application one :" + context);
        }
        // These three steps run even on repeated calls, so a later init replaces the stored
        // context.
        INSTANCE.context = context;
        UrlManager.getInstance().loadPreferences();
        INSTANCE.database = Database.getInstance();
        if (INSTANCE.init) {
            Ln.d(TAG, "Hub.init was true, do nothing");
        } else {

            INSTANCE.faLocationManager = FaLocationManager.init(context);
            Configuration.INSTANCE.addListener(INSTANCE.faLocationManager);

            INSTANCE.faLocationManager.start();
            Configuration.init(context);
            Configuration.setDorbeVexId(appKey);
            // If the manifest names no handler and this yields null, getMessageHandler later falls
            // back to DefaultMessageHandler.
            messageHandler = Configuration.loadMessageHandlerFromManifest();
            Configuration.saveGcmSenderId(Configuration.loadGcmSenderIdFromManifest());

            if (Configuration.isWearable()) {
                Configuration.disableCampaigns();
                Configuration.setGcmRegistrationEnabled(false);
            }

            INSTANCE.logManager = LogManager.getInstance();
            INSTANCE.logManager.load();

            // The listener forwards each foreground or background switch to both session logging
            // and the location manager.
            INSTANCE.foregroundStateMonitor = ForegroundStateMonitor.choose(context, new ForegroundStateMonitor.ForegroundStateListener() {
                @Override
                public void foregroundStateChanged(boolean toForeground) {
                    INSTANCE.logManager.setSessionForeground(toForeground);
                    INSTANCE.faLocationManager.foregroundStateChanged(toForeground);
                }

                @Override
                public void onActivityLaunched(Activity activity) {
                    if (Configuration.isCampaignPaused()) {
                        DorbeVex.showBanner(activity);
                    }
                }
            });
            INSTANCE.foregroundStateMonitor.start();

            RequestService.init(context);

            DataWallet.retrieveRemotePolicy();

            INSTANCE.crashHandler = new CrashHandler(context);
            // Replaces the process-wide default uncaught exception handler, so any handler
            // installed earlier is no longer the default.
            Thread.setDefaultUncaughtExceptionHandler(INSTANCE.crashHandler);

            INSTANCE.geofencingLocationRegister = new GeofencingLocationRegister();
            INSTANCE.campaignHandler = new CancellableHandler();
            // Resets the map created at field initialisation, dropping any pending intents stored
            // before the first completed init.
            INSTANCE.campaignPendingIntents = new HashMap<>();

            INSTANCE.badgeManager = BadgeManager.getInstance();

            startListenerConnectivity();

            // Set last, so if any earlier step throws, the flag stays false and the next init call
            // repeats the whole setup.
            INSTANCE.init = true;
        }
    }

    //FIXME : we MUST enhance, as not initializing database seems to be quite important, yet...
	public static Database getDatabase() {
		// Falls back to the Database singleton when init has not stored one yet.
		if (INSTANCE.database == null) {
			INSTANCE.database = Database.getInstance();
		}
		return INSTANCE.database;
	}

    public static FaLocationManager getFaLocationManager() {
        return INSTANCE.faLocationManager;
    }

    public static ForegroundStateMonitor getForegroundStateMonitor() {
        return INSTANCE.foregroundStateMonitor;
    }

	//FIXME : we MUST enhance, as not initializing manager seems to be quite important, yet...
	public static LogManager getLogManager() {
		// Creates the LogManager on demand, which lets logging reach a manager even when init did
		// not complete, though load() is called only in init.
		if (INSTANCE.logManager == null) {
			INSTANCE.logManager = LogManager.getInstance();
		}
		return INSTANCE.logManager;
	}

    public static GeofencingLocationRegister getGeofencingLocationRegister() {
        return INSTANCE.geofencingLocationRegister;
    }

    public static MessageHandler getMessageHandler() {
        if (messageHandler == null) {
            messageHandler = new DefaultMessageHandler();
        }
        return messageHandler;
    }

    public static BadgeManager getBadgeManager() {
        // Unlike the lazy getters, this one throws when init has not completed, because the badge
        // manager is only assigned there.
        if (!isInit()) {
            throw DorbeVexException.newNotInitializedInstance();
        }

        return INSTANCE.badgeManager;
    }

    public static void setMessageHandler(MessageHandler handler) {
	    messageHandler = handler;
    }

    public static CancellableHandler getCampaignHandler() {
        return INSTANCE.campaignHandler;
    }

    public static Map<String, PendingIntent> getCampaignPendingIntents() {
        return INSTANCE.campaignPendingIntents;
    }

    public static boolean isInit() {
        return INSTANCE.init;
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public static void setContext(Context context) {
        // Only replaces a context that already exists, so before init stores one this call has no
        // effect.
        if (INSTANCE.context != null) {
            INSTANCE.context = context;
        }
    }

    public static BroadcastReceiver getBroadcastReceiver() {
        return INSTANCE.broadcastReceiver;
    }

    private static void startListenerConnectivity() {
        // Connectivity jobs are scheduled only on API 24 and above, one for each NetworkStateJob
        // type, Any and None; older versions get none from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobScheduler jobScheduler = (JobScheduler) Hub.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(NetworkStateJob.Type.Any.info());
            jobScheduler.schedule(NetworkStateJob.Type.None.info());
        }
    }
}
