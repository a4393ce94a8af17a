/*
 * Records analytics logs and sessions on a background thread and evaluates campaign triggers as
 * logs arrive. The public methods pack their arguments into an Intent and dispatch it. In the
 * foreground the Intent starts the Foreground IntentService; otherwise it is queued on the
 * Background JobIntentService. Both services call the same static onCreate, which fills the shared
 * database and campaign manager fields, and then onHandleIntent. onHandleIntent routes by action
 * to log, addSession, closeSessions or updateUserIdForSessionLogs. Closing a session can insert an
 * end-session log through the same log path.
 */
package com.dorbevex.android.internal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StorageService {

    private static final String TAG = DorbeVex.class.getName();
    /**
     * Each action string selects one branch in onHandleIntent, so a new action needs both a sender
     * method and a matching branch there.
     */
    private static final String ACTION_LOG = "com.dorbevex.internal.storage.LOG";
    private static final String ACTION_ADD_SESSION = "com.dorbevex.internal.storage.ADD_SESSION";
    private static final String ACTION_CLOSE_SESSIONS = "com.dorbevex.internal.storage.CLOSE_SESSIONS";
    private static final String ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS = "com.dorbevex.internal.storage.UPDATE_USER_ID_FOR_SESSION_LOGS";

    /**
     * Extra keys shared by the sending methods and onHandleIntent. A missing long or int extra
     * reads back as 0 from the Bundle, and a missing string reads back as null.
     */
    private static final String EXTRA_SESSION_LOCAL_ID = "com.dorbevex.internal.storage.SESSION_LOCAL_ID";
    private static final String EXTRA_SESSION_START_DATE = "com.dorbevex.internal.storage.SESSION_START_DATE";
    private static final String EXTRA_LOG_TYPE = "com.dorbevex.internal.storage.LOG_TYPE";
    private static final String EXTRA_USER_ID = "com.dorbevex.internal.storage.USER_ID";
    private static final String EXTRA_LOG_NAME = "com.dorbevex.internal.storage.NAME";
    private static final String EXTRA_LOG_DETAILS = "com.dorbevex.internal.storage.DETAILS";
    private static final String EXTRA_LOG_DATE = "com.dorbevex.internal.storage.DATE";

    /**
     * Static state shared by both service classes. It is only filled by onCreate, so the private
     * handlers rely on a service instance having been created first.
     */
    private static Database database;
    private static CampaignTriggerManager campaignTriggerManager;

    /**
     * Runs from either service's onCreate before any Intent is handled. It binds the context,
     * initialises the SDK, caches the database and loads campaigns so their geofencing areas can
     * be registered.
     */
    protected static void onCreate(Context context) {
        Hub.setContext(context);
        DorbeVex.init(context);
        database = Hub.getDatabase();
        campaignTriggerManager = CampaignTriggerManager.getInstance();
        campaignTriggerManager.loadCampaigns();
        Hub.getGeofencingLocationRegister().registerGeofences(context, campaignTriggerManager.getAllGeofencingAreas());
        Hub.getGeofencingLocationRegister().registerGeofences(context, campaignTriggerManager.getAllGeofencingAreas());
    }

    /**
     * Sends a log to be stored asynchronously. Nothing is written here, and validation, trigger
     * checks and the session check all happen later in log.
     */
    public static void logIntent(long sessionLocalId, final String userId, long date,
                                 final int logType, final String name, final Details details) {
        final Intent intent = createIntent();
        intent.setAction(ACTION_LOG);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_LOG_TYPE, logType);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_LOG_DATE, date);
        intent.putExtra(EXTRA_LOG_NAME, name);
        // Details are optional. Without them the extra is absent, and the handler reads a null
        // string for the details.
        if (details != null) {
            intent.putExtra(EXTRA_LOG_DETAILS, details.forStorage());
        }
        startService(intent);
    }

    public static void addSessionIntent(final long sessionLocalId, final long startDate) {
        final Intent intent = createIntent();
        intent.setAction(ACTION_ADD_SESSION);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_SESSION_START_DATE, startDate);
        startService(intent);
    }

    public static void closeSessionsIntent() {
        final Intent intent = createIntent();
        intent.setAction(ACTION_CLOSE_SESSIONS);
        startService(intent);
    }

    public static void updateUserIdForSessionLogsIntent(long sessionLocalId, final String userId) {
        final Intent intent = createIntent();
        intent.setAction(ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS);
        intent.putExtra(EXTRA_SESSION_LOCAL_ID, sessionLocalId);
        intent.putExtra(EXTRA_USER_ID, userId);
        startService(intent);
    }

    /**
     * Dispatches on the Intent action. Actions that carry arguments are skipped when the extras
     * bundle is null. The close-sessions action needs no extras, and an unknown action does
     * nothing.
     */
    protected static void onHandleIntent(Context context, Intent intent) {
        Hub.setContext(context);
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        if (ACTION_LOG.equals(action) && extras != null) {
            log(
                    extras.getLong(EXTRA_SESSION_LOCAL_ID),
                    extras.getString(EXTRA_USER_ID),
                    extras.getLong(EXTRA_LOG_DATE),
                    extras.getInt(EXTRA_LOG_TYPE),
                    extras.getString(EXTRA_LOG_NAME),
                    Details.buildFromFAJSON(extras.getString(EXTRA_LOG_DETAILS))
            );
        } else if (ACTION_ADD_SESSION.equals(action) && extras != null) {
            addSession(
                    extras.getLong(EXTRA_SESSION_LOCAL_ID),
                    extras.getLong(EXTRA_SESSION_START_DATE)
            );
        } else if (ACTION_CLOSE_SESSIONS.equals(action)) {
            closeSessions();
        } else if (ACTION_UPDATE_USER_ID_FOR_SESSION_LOGS.equals(action) && extras != null) {
            updateUserIdForSessionLogs(
                    extras.getLong(EXTRA_SESSION_LOCAL_ID),
                    extras.getString(EXTRA_USER_ID)
            );
        }
    }

    /**
     * Builds a Log, validates it and runs campaign triggers. It then stores the log only if it
     * belongs to a session, and finally treats a start-session log as a new app launch.
     */
    private static void log(long sessionLocalId, String userId, long date, int logType,
                            String name, Details details) {

        Ln.d(TAG, "Logging : "
                + "session_local_id" + ":" + sessionLocalId + " "
                + "date" + ":" + date + " "
                + "type" + ":" + logType + " "
                + "name" + ":" + name + " "
                + "details" + ":" + details
        );

        final Log log = new Log();
        log.setLogType(logType);
        log.setName(name);
        log.setDetails(details);
        log.setDate(new Date(date));
        log.setUserId(userId);
        log.setSessionLocalId(sessionLocalId);

        // Invalid logs return before the trigger check, so an empty name or oversized data can
        // never fire a campaign.
        if (!isValid(log)) {
            return;
        }

        // Triggers run before the session check, so a log with sessionLocalId -1 can still fire
        // campaigns even though it is not stored.
        if (isTriggerLog(log)) {
            triggerOnLog(log);
        }

        // -1 marks the absence of a session. Such logs are dropped after trigger evaluation, and
        // pendingAddedIntent below is not reached for them.
        if (sessionLocalId == -1) {
            Ln.w(TAG, "No session, discarding log \"" + name + "\"");
            return;
        }

        database.insertLog(log);

        //check if its a new session
        if ("FALogNameStartSession".equalsIgnoreCase(log.getName())) {
            // A stored start-session log counts one app launch and resets campaign state for the
            // new session.
            Configuration.incrementAppLaunchCount();
            database.resetCampaignsForNewSession();
        }

        // Reached only after a successful insert, once per stored log.
        RequestService.pendingAddedIntent(false);

    }

    /**
     * A log counts as a trigger when its type is anything other than 3, or when it has one of the
     * four listed names. For example, type 3 named "Purchase" returns false, type 3 named
     * FALogNameStartSession returns true, and type 0 with any name returns true.
     */
    private static boolean isTriggerLog(Log log) {
        Ln.d("Logging", log.toString());
        return log.getLogType() != 3
                || "FALogNameUserEnteredArea".equalsIgnoreCase(log.getName())
                || "FALogNameUserExitedArea".equalsIgnoreCase(log.getName())
                || "FALogNameStartSession".equalsIgnoreCase(log.getName())
                || "FALogNameDidReceiveTheCampaign".equalsIgnoreCase(log.getName());
    }

    /**
     * Reads the current location and reloads campaigns. It increments the event counters for this
     * log, collects the campaigns that now trigger, applies unless-events, and then collects the
     * canceled campaigns.
     */
    @SuppressWarnings("unchecked")
    private static void triggerOnLog(Log log) {

        Location location = Hub.getFaLocationManager().getLocation();

        //check if log can trigger one of the campaigns
        CampaignTriggerManager campaignTriggerManager = CampaignTriggerManager.getInstance();
        campaignTriggerManager.loadCampaigns();
        campaignTriggerManager.incrementEventCountForLog(log, location);
        List<Campaign> toTrigger = campaignTriggerManager.processTriggeredCampaigns(location, log.getName());

        campaignTriggerManager.trigUnlessEventForLog(log, location);

        //check if any campaigns has been canceled
        List<Campaign> toCancel = campaignTriggerManager.processCanceledCampaigns();
        // toReset holds the campaigns that both triggered and were canceled, and those are then
        // dropped from toTrigger. For example, toTrigger {A,B} and toCancel {B,C} give toReset {B}
        // and leave toTrigger {A} to be queued.
        List<Campaign> toReset = new ArrayList<>(toTrigger);
        toReset.retainAll(toCancel);
        //make sure we do not trigger canceled campaigns
        toTrigger.removeAll(toCancel);

        //add triggered campaigns inside list to manage
        CampaignService.addWaiting(toTrigger);

        //update campaigns triggered status
        for (Campaign campaign : toReset) {
            // if the campaign must be shown every time, we have to set triggered to false
            if (campaign.isEveryTime()) {
                // Campaigns marked every-time have their triggered flag cleared so they can fire
                // again. Every campaign in toReset is marked viewed either way.
                campaign.setTriggered(false);
            }
            database.markCampaignAsViewed(campaign);
        }

    }

    /**
     * The session row is written only when analytics opt-in is on. Otherwise the call stores
     * nothing, but logs for that session id can still be inserted by log.
     */
    private static void addSession(long sessionLocalId, long startDate) {
        final Session session = new Session();
        session.setLocalId(sessionLocalId);
        session.setStartDate(new Date(startDate));
        if (DorbeVex.getOptInAnalytics()) {
            database.insertSession(session);
        }
    }

    /**
     * Walks every stored session, closes each open one and logs null entries instead of failing.
     */
    private static void closeSessions() {
        Ln.d(TAG, "Closing all previous sessions");
        for (Session session : database.getSessions()) {
            if (session != null) {
                if (!session.isClosed()) {
                    Ln.d(TAG, "closing session : " + session);
                    closeSession(session.getLocalId());
                } else {
                    Ln.d(TAG, "session already closed, do nothing :" + session);
                }
            } else {
                Ln.e(TAG, "Null session");
            }
        }
    }

    private static void updateUserIdForSessionLogs(long sessionLocalId, String userId) {
        database.updateLogUserIdForSession(userId, sessionLocalId);
    }

    /**
     * Accepts a log only if its name is non-empty and its raw data length is at most 60000. A
     * length of exactly 60000 passes, and 60001 is rejected.
     */
    private static boolean isValid(Log log) {
        String name = log.getName();
        if (TextUtils.isEmpty(name)) {
            Ln.e(TAG, "This log has a null or empty name, this should not happen, this log will not be saved.\n"
                    + "Name : " + name);
            return false;
        }
        if (log.getRawDataLength() > 60000) {
            Ln.e(TAG, "This log is too big, name + details exceed current SDK limit : 60000 Bytes \n"
                    + "Name : " + name + "\n"
                    + "Details : " + log.getDetails());
            return false;
        }
        return true;
    }

    /**
     * Writes the end date and end-session log first, then flags the session closed. A count of 0
     * or less means no row was updated.
     */
    private static void closeSession(long sessionLocalId) {
        updateEndDateAndUpdateLogs(sessionLocalId);
        int closedCount = database.markSessionClosed(sessionLocalId);
        if (closedCount <= 0) {
            Ln.e(TAG, "Failed to close session " + sessionLocalId + " : " + closedCount);
        }
    }

    /**
     * Loads the session with its logs. If no end-session log exists yet, it computes the end date
     * and inserts one.
     */
    private static void updateEndDateAndUpdateLogs(long sessionLocalId) {
        //getting current session
        Session session = database.getSession(sessionLocalId);
        if (session == null) {
            Ln.d(TAG, "update duration/end_date: no session with local id '" + sessionLocalId + "'");
            return;
        }

        //getting logs for session
        session.setLogs(database.getLogsForSession(sessionLocalId));

        // This check keeps a repeated close from adding a second end-session log. The log is
        // passed with log type 0, so isTriggerLog accepts it and it also goes through campaign
        // triggering.
        if (!session.hasEndSessionLog()) {
            //updating end date
            session.updateEndDate();

            //inserting FA End Session log
            log(
                    sessionLocalId,
                    null,
                    session.getEndDate().getTime(),
                    0,
                    "FALogNameEndSession",
                    null
            );
        }
    }

    /**
     * Picks the target service class from the current foreground state. startService below checks
     * that state again to decide how to launch the Intent.
     */
    private static Intent createIntent() {
        return Hub.getForegroundStateMonitor().isForeground() ?
                new Intent(Hub.getContext(), Foreground.class)
                : new Intent(Hub.getContext(), Background.class);
    }

    /**
     * In the foreground the Intent is started directly. Otherwise it is queued through the
     * JobIntentService under its job id.
     */
    private static void startService(Intent intent) {
        if (Hub.getForegroundStateMonitor().isForeground()) {
            Hub.getContext().startService(intent);
        } else {
            Background.enqueueWork(Hub.getContext(), intent);
        }
    }

    /**
     * Plain IntentService used while the app is in the foreground. It handles Intents one at a
     * time on its worker thread.
     */
    public static class Foreground extends IntentService {
        public Foreground() {
            super("StorageService.Foreground");
        }

        @Override
        public void onCreate() {
            super.onCreate();
            StorageService.onCreate(getApplicationContext());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            StorageService.onHandleIntent(getApplicationContext(), intent);
        }
    }

    /**
     * JobIntentService used in the background. Every enqueue shares JOB_ID, so all work lands in a
     * single job queue.
     */
    public static class Background extends JobIntentService {
        protected static final int JOB_ID = 5555;
        private static final String TAG = "StorageService.Background";

        public static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, Background.class, JOB_ID, work);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            StorageService.onCreate(getApplicationContext());
        }

        @Override
        protected void onHandleWork(Intent intent) {
            StorageService.onHandleIntent(getApplicationContext(), intent);
        }
    }
}
