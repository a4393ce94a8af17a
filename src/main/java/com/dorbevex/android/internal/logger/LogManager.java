/*
 * Tracks analytics sessions and hands each log event to storage, through one shared instance.
 * load() must run before any other instance method, because it creates the SessionState that they
 * all read. In that state a session id of -1 means no session is open; starting a session sets a
 * fresh local id, closing resets it to -1, and each event is stored under the current session id
 * and user id. Going to background schedules an AlarmManager broadcast that closes the session
 * after the configured background time, and returning to foreground cancels it.
 */
package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.SessionState;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.service.StorageService;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.Date;

public class LogManager {

    private final static String TAG = DorbeVex.class.getName();

    private static LogManager logManagerObject;

    private final Context appContext;
    /**
     * Holds the current session local id (-1 when none), the user id and the foreground flag; null
     * until load() runs.
     */
    private SessionState sessionState;
    /**
     * Cached by getCloseSessionPendingIntent so the alarm is set and cancelled with the same
     * PendingIntent instance.
     */
    private PendingIntent closeSessionPendingIntent;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LogManager getInstance() {
        if (logManagerObject == null)
            logManagerObject = new LogManager();

        return logManagerObject;
    }

    /**
     * The context is captured once and used only to reach AlarmManager and to build the
     * close-session broadcast.
     */
    private LogManager() { appContext = DorbeVex.getContext(); }

    public void load() {
        // Replaces any previous state; only the user id is restored, from Configuration.
        sessionState = new SessionState();
        sessionState.setUserId(Configuration.getUserId());
    }

    /*
     * ---------------------------------------------------------------------------
     * --- Access to method tracking ---
     * ---------------------------------------------------------------------------
     */

    private void log(long date, int type, String name, Details details) {
        // With analytics opt-in off, every event is dropped except the opt-out event itself, so an
        // opt-out can still be recorded after consent is withdrawn.
        if (!DorbeVex.getOptInAnalytics() && !name.equals("FALogNameUserOptedOut")) {
            Ln.d(TAG, "Not authorized to collect log : [date:" + date +
                    " type:" + type +
                    " name:" + name +
                    " details:" + details + "], skipping");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Ln.w(TAG, "Log without name, skipping");
            return;
        }
        // Stored under the session id current at call time; after closeSessions that id is -1.
        StorageService.logIntent(sessionState.getSessionLocalId(), sessionState.getUserId(), date, type, name, details);
    }

    public void log(long date, int type, String name) {
        log(date, type,  name, null);
    }

    public void log(int type, String name, Details details) {
        log(TimeUtils.getCurrentTimeMillis(), type, name, details);
    }

    public void log(int type, String name) {
        log(TimeUtils.getCurrentTimeMillis(), type, name);
    }

    public void log(Location location) {
        // The details carry the coordinates as "latitude,longitude", so 48.85 and 2.35 give
        // "48.85,2.35". The event uses type 3, the same type as the foreground and background
        // events.
        Details details = new Details(String.format("%s,%s", location.getLatitude(), location.getLongitude()));
        Hub.getLogManager().log(3,
                "FALogNameLocation",
                details);
    }

    /*
     * ---------------------------------------------------------------------------
     * --- Session management ---
     * ---------------------------------------------------------------------------
     */
    public void forceNewSession() {
        // Any open session is closed first, which also cancels a pending end-session alarm before
        // the new id is set.
        closeSessions();

        Ln.d(TAG, "Starting a new session");
        startNewSession(false);
    }

    public void startNewSessionWithOptIn() {
        startNewSession(true);

    }

    public void startNewSession(boolean shouldLogOptIn) {
        //Create a new current Session
        Session session = new Session();
        long newSessionIdentifier = Session.createLocalId();
        long startDate = TimeUtils.getCurrentTimeMillis();
        session.setLocalId(newSessionIdentifier);
        session.setStartDate(new Date(startDate));

        // The session row is stored only with opt-in, but the id below is still set and both
        // requests are still queued either way.
        if (DorbeVex.getOptInAnalytics()) {
            Ln.d(TAG, "New current session : " + session);

            StorageService.addSessionIntent(newSessionIdentifier, startDate);
        }

        RequestService.pendingAddedIntent(true);

        RequestService.loadCampaignsIntent(true);

        // The id must be set before the start event is logged, so that this event is filed under
        // the new session.
        sessionState.setSessionLocalId(newSessionIdentifier);

        log(startDate, 0, "FALogNameStartSession");

        if (shouldLogOptIn) {
            // The opt-in event shares the start timestamp and is logged right after the start
            // event.
            log(startDate, 0, "FALogNameUserOptedIn");
        }

    }

    public void closeSessionsWithOptOut() {
        // Logged before closeSessions resets the id, so the opt-out event is still filed under the
        // session it ends. Its name lets it pass the consent gate in log.
        log(TimeUtils.getCurrentTimeMillis(), 0, "FALogNameUserOptedOut");
        closeSessions();
    }

    public void closeSessions() {
        Ln.d(TAG, "closing session");
        // -1 marks that no session is open; setSessionForeground and startSessionIfNecessary test
        // for it.
        sessionState.setSessionLocalId(-1);
        cancelEndSessionAlarm();
        StorageService.closeSessionsIntent();
    }

    /*
     * ---------------------------------------------------------------------------
     * --- Application foreground/background ---
     * ---------------------------------------------------------------------------
     */

    public void setSessionForeground(boolean foreground) {
        // Repeated calls with the same state are ignored.
        if (sessionState.isForeground() == foreground) {
            return;
        }

        sessionState.setForeground(foreground);
        if (foreground) {
            // Returning to the foreground cancels the pending close alarm, so a background stay
            // shorter than the limit keeps the session. Without an open session a new one is
            // forced; otherwise only campaigns are reloaded.
            cancelEndSessionAlarm();
            if (sessionState.getSessionLocalId() == -1) {
                forceNewSession();
            }
            else {
                RequestService.loadCampaignsIntent(true);
            }
            // Logged after the session check so the event lands in the session that is now open.
            log(3, "FALogNameEnterForeground");
        } else {
            log(3, "FALogNameEnterBackground");
            // The delay is in seconds, since setEndSessionAlarm multiplies it by 1000; if the app
            // stays in background that long, the broadcast closes the session.
            setEndSessionAlarm(Configuration.getMaximumBackgroundTimeWithinSession());
        }
    }

    public void startSessionIfNecessary() {
        // Acts only while in background with no open session; the alarm armed after the start
        // closes that session once the background limit passes.
        if (sessionState.isForeground()) { return; }
            if (sessionState.getSessionLocalId() == -1) {
                forceNewSession();
                setEndSessionAlarm(Configuration.getMaximumBackgroundTimeWithinSession());
            }

    }

    /*
     * ---------------------------------------------------------------------------
     * --- User identifier management ---
     * ---------------------------------------------------------------------------
     */

    public void setUserId(String newUserId) {
        String currentUserId = sessionState.getUserId();
        // Empty input counts as no user, so "" and null both clear the id.
        if (TextUtils.isEmpty(newUserId)) {
            newUserId = null;
        }
        // The state is updated before the checks below, so a session forced for a new user is
        // logged under that user's id.
        sessionState.setUserId(newUserId);

        long currentSessionLocalId = sessionState.getSessionLocalId();
        // Cases: null to "u1" re-tags the open session's stored logs with "u1"; "u1" to "u2", or
        // to null, starts a new session; the same id again, or null to null, changes nothing.
        if (currentUserId == null) {
            if (newUserId != null) {
                Ln.d(TAG, "User is now logged with an identifier : " + newUserId);
                if (currentSessionLocalId != -1) {
                    StorageService.updateUserIdForSessionLogsIntent(currentSessionLocalId, newUserId);
                }
            }
        } else if (!currentUserId.equals(newUserId)) {
            Ln.d(TAG, "User is now logged with another identifier : " + newUserId);
            if (currentSessionLocalId != -1) {
                Ln.d(TAG, "As a session where already started with another user id, start a new one");
                forceNewSession();
            }
        }
    }

    public String getUserId() {
        return sessionState.getUserId();
    }

    /*
     * ---------------------------------------------------------------------------
     * --- Internal methods ---
     * ---------------------------------------------------------------------------
     */

    private void setEndSessionAlarm(int delay){
        Ln.d(TAG, "Set an end session alarm with a delay of " + delay + "s");
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        PendingIntent closeSessionPendingIntent = getCloseSessionPendingIntent();
        // delay is in seconds, so 1800 puts the trigger 1,800,000 ms after now, measured on the
        // wall clock because RTC_WAKEUP is used.
        long trigger = TimeUtils.getCurrentTimeMillis() + delay * 1000;

        // Without an AlarmManager the alarm is silently skipped.
        if (alarmManager == null)
            return;

        alarmManager.set(AlarmManager.RTC_WAKEUP, trigger, closeSessionPendingIntent);
    }

    private void cancelEndSessionAlarm(){
        Ln.d(TAG, "Cancel any end session alarm");
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getCloseSessionPendingIntent();

        if (alarmManager == null)
            return;

        // Cancelling works by matching the cached PendingIntent, which is why
        // getCloseSessionPendingIntent keeps a single instance.
        alarmManager.cancel(pendingIntent);
    }

    private PendingIntent getCloseSessionPendingIntent() {
        // Created once per LogManager with request code 0. FLAG_CANCEL_CURRENT drops any earlier
        // matching PendingIntent at that moment, and later calls reuse the cached one.
        if (closeSessionPendingIntent == null) {
            Intent resultIntent = FaSdkReceiver.getBroadCastIntent(appContext, "com.dorbevex.android.session");
            closeSessionPendingIntent = PendingIntent.getBroadcast(appContext,
                    0,
                    resultIntent,
                    //Cancel the pending intent if it already exists
                    PendingIntent.FLAG_CANCEL_CURRENT);

        }
        return closeSessionPendingIntent;
    }
}
