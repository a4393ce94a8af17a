/*
 * Keeps the SDK's logs, sessions, campaigns and data wallet policies in SQLite through one lazily
 * created instance. Each method fetches the writable database from the helper on every call, and
 * SQLiteOpenHelper hands back the same open database once it exists. Writes that touch several
 * rows, such as marking logs sent and saving campaigns, run in one transaction so they apply all
 * or nothing. Queries turn cursor rows back into model objects by fixed column index.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.utils.Ln;
import com.followanalytics.datawallet.Policy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the SDK's tables in the "faagent" database that DataBaseHelper creates. Every
 * value goes to SQLite as a bound parameter.
 */
public class Database {

    private static final String TAG = Database.class.getSimpleName();
    /**
     * queryLogs reads cursor columns by index, so this order is load-bearing: index 0 is _id and 6
     * is log_date; reordering the array means changing those reads too.
     */
    private static final String[] LOG_COLUMNS = {"_id", "session_local_id", "log_type", "log_details",
            "log_name", "log_user_id", "log_date"};
    /**
     * Read by index in querySessions: 0 is the local id, 1 the start date and 2 the closed flag.
     */
    private static final String[] SESSION_COLUMNS = {"session_local_id", "start_date", "closed"};

    /**
     * Created once by getInstance, which is synchronized so two threads never build two helpers.
     */
    private static Database instance;

    private final DataBaseHelper helper;

    private Database(DataBaseHelper helper) {
        this.helper = helper;
    }

    /**
     * The database file is opened on first use, not here, so DataBaseHelper can call getInstance
     * while it creates the schema.
     */
    public static synchronized Database getInstance() {
        if (instance == null) {
            instance = new Database(new DataBaseHelper(Hub.getContext()));
        }
        return instance;
    }

    /**
     * The first call opens or creates the database file, running the helper's schema creation;
     * later calls get the already open database.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * Turns each value into its String.valueOf text for a selection argument, e.g. args(0L, "x")
     * gives {"0", "x"}; a null value becomes the text "null".
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    // region logs

    /**
     * Stores the log as not sent yet and sets its row id.
     */
    public void insertLog(Log log) {
        ContentValues values = new ContentValues();
        values.put("session_local_id", log.getSessionLocalId());
        values.put("log_type", log.getLogType());
        // Null details stay SQL NULL, and queryLogs passes that null straight to
        // Details.buildFromFAJSON on the way back.
        values.put("log_details", log.getDetails() == null ? null : log.getDetails().forStorage());
        values.put("log_name", log.getName());
        values.put("log_user_id", log.getUserId());
        // Stored as epoch milliseconds, the value queryLogs sorts by.
        values.put("log_date", log.getDate().getTime());
        values.put("log_sent", 0);
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // log's id.
        log.setId(db().insert("logs", null, values));
    }

    public List<Log> getLogsForSession(long sessionLocalId) {
        return queryLogs("session_local_id = ?", args(sessionLocalId));
    }

    /**
     * @return the logs not sent yet, oldest first
     */
    public List<Log> getUnsentLogs() {
        // The sent flag is only ever written as 0 or 1, so 0 selects every log not yet marked
        // sent.
        return queryLogs("log_sent = ?", args(0));
    }

    public void markLogsSent(List<Log> logs) {
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues();
        values.put("log_sent", 1);
        // If any update throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every update in the loop, so no log is marked sent.
        db.beginTransaction();
        try {
            for (Log log : logs) {
                // Matches by row id, so the logs must carry ids from this database, as
                // getUnsentLogs sets them.
                db.update("logs", values, "_id = ?", args(log.getId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void updateLogUserIdForSession(String userId, long sessionLocalId) {
        ContentValues values = new ContentValues();
        values.put("log_user_id", userId);
        // Rewrites the user id on every log of the session, sent or not.
        db().update("logs", values, "session_local_id = ?", args(sessionLocalId));
    }

    private List<Log> queryLogs(String selection, String[] selectionArgs) {
        List<Log> logs = new ArrayList<>();
        // Ordering by date and then row id keeps logs from the same millisecond in insertion
        // order.
        Cursor cursor = db().query("logs", LOG_COLUMNS, selection, selectionArgs, null, null, "log_date, _id");
        try {
            while (cursor.moveToNext()) {
                Log log = new Log();
                log.setId(cursor.getLong(0));
                log.setSessionLocalId(cursor.getLong(1));
                log.setLogType(cursor.getInt(2));
                log.setDetails(Details.buildFromFAJSON(cursor.getString(3)));
                log.setName(cursor.getString(4));
                log.setUserId(cursor.getString(5));
                log.setDate(new Date(cursor.getLong(6)));
                logs.add(log);
            }
        } finally {
            cursor.close();
        }
        return logs;
    }

    // endregion

    // region sessions

    public void insertSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("session_local_id", session.getLocalId());
        values.put("start_date", session.getStartDate().getTime());
        values.put("closed", 0);
        db().insert("sessions", null, values);
    }

    public List<Session> getSessions() {
        return querySessions(null, null);
    }

    /**
     * @return the session, or null when no row has this local id
     */
    public Session getSession(long sessionLocalId) {
        List<Session> sessions = querySessions("session_local_id = ?", args(sessionLocalId));
        // Rows come sorted by start date, so if several share the id the earliest one is returned.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /**
     * @return the number of rows closed
     */
    public int markSessionClosed(long sessionLocalId) {
        ContentValues values = new ContentValues();
        values.put("closed", 1);
        // update's row count, so 0 means no session has this id.
        return db().update("sessions", values, "session_local_id = ?", args(sessionLocalId));
    }

    private List<Session> querySessions(String selection, String[] selectionArgs) {
        List<Session> sessions = new ArrayList<>();
        // Sorted by start date, so getSessions lists the oldest session first.
        Cursor cursor = db().query("sessions", SESSION_COLUMNS, selection, selectionArgs, null, null, "start_date");
        try {
            while (cursor.moveToNext()) {
                Session session = new Session();
                session.setLocalId(cursor.getLong(0));
                session.setStartDate(new Date(cursor.getLong(1)));
                session.setClosed(cursor.getInt(2) != 0);
                sessions.add(session);
            }
        } finally {
            cursor.close();
        }
        return sessions;
    }

    // endregion

    // region campaigns

    /**
     * Replaces the stored campaigns with the server's list. Campaigns already stored keep their
     * viewed and triggered state; those no longer listed are removed. Each row's content
     * is the campaign's JSON text.
     */
    public void saveCampaigns(JSONArray campaigns) throws JSONException {
        SQLiteDatabase db = db();
        // Collects each identifier and a matching "?" so the final delete binds one argument per
        // placeholder; three campaigns give "?, ?, ?" with three identifiers.
        String[] identifiers = new String[campaigns.length()];
        StringBuilder placeholders = new StringBuilder();
        db.beginTransaction();
        try {
            for (int i = 0; i < campaigns.length(); i++) {
                JSONObject campaign = campaigns.getJSONObject(i);
                // getString throws on a campaign without an identifier; the exception skips
                // setTransactionSuccessful, so every change made by this call is rolled back.
                identifiers[i] = campaign.getString("identifier");
                placeholders.append(i == 0 ? "?" : ", ?");
                ContentValues values = new ContentValues();
                values.put("has_trigger", campaign.has("trigger") ? 1 : 0);
                values.put("name", campaign.optString("name", null));
                // optLong and optInt give 0 when the dates or the delay are absent.
                values.put("start_date", campaign.optLong("start_date"));
                values.put("end_date", campaign.optLong("end_date"));
                values.put("type", campaign.optString("type", null));
                values.put("content", campaign.toString());
                values.put("in_app_delay", campaign.optInt("in_app_delay"));
                // Updating first leaves viewed, triggered and canceled untouched on rows already
                // stored; only when no row matched is a new row inserted with those flags cleared.
                if (db.update("campaigns", values, "identifier = ?", args(identifiers[i])) == 0) {
                    values.put("identifier", identifiers[i]);
                    values.put("viewed", 0);
                    values.put("triggered", 0);
                    values.put("canceled", 0);
                    db.insert("campaigns", null, values);
                }
            }
            // An empty list passes a null where clause, which deletes every campaign; otherwise
            // only rows whose identifier is not in the list go.
            db.delete("campaigns", identifiers.length == 0 ? null : "identifier NOT IN (" + placeholders + ")",
                    identifiers.length == 0 ? null : identifiers);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A new session lets every campaign trigger again.
     */
    public void resetCampaignsForNewSession() {
        ContentValues values = new ContentValues();
        values.put("triggered", 0);
        // A null where clause resets every row; viewed is not changed.
        db().update("campaigns", values, null, null);
    }

    public void markCampaignAsViewed(Campaign campaign) {
        ContentValues values = new ContentValues();
        values.put("viewed", 1);
        // triggered is copied from the in-memory campaign, so whatever the caller set there is
        // stored together with viewed.
        values.put("triggered", campaign.isTriggered() ? 1 : 0);
        db().update("campaigns", values, "identifier = ?", args(campaign.getIdentifier()));
    }

    // endregion

    // region data wallet

    /**
     * Takes the database to write to, as DataBaseHelper calls this while the database is being
     * created. A policy of the same version is replaced.
     */
    public void insertPolicy(SQLiteDatabase db, String version, String policy, boolean isRead) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1 : 0);
        // On a conflict with a unique column the old row is removed before this one is inserted,
        // so the conflicting version is not stored twice.
        db.insertWithOnConflict("data_wallet", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertPolicy(String version, String policy, boolean isRead) {
        insertPolicy(db(), version, policy, isRead);
    }

    /**
     * @return the policy stored last, or null when there is none or it cannot be read
     */
    public Policy getPolicy() {
        // The row with the highest rowid counts as the latest, and the limit of 1 reads only that
        // row.
        Cursor cursor = db().query("data_wallet", new String[]{"policy"}, null, null, null, null, "rowid DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                // Text that is not valid JSON is logged and null is returned, just as for an empty
                // table.
                return Policy.fromJson(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            Ln.e(TAG, "Stored policy cannot be read", e);
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * @return whether the user read the policy stored last; false when there is none
     */
    public boolean getReadStatePolicy() {
        Cursor cursor = db().query("data_wallet", new String[]{"isRead"}, null, null, null, null, "rowid DESC", "1");
        try {
            // An empty table gives false before any column is read.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    public void setReadStatePolicy(boolean isRead) {
        ContentValues values = new ContentValues();
        values.put("isRead", isRead ? 1 : 0);
        // The subquery picks the same highest-rowid row the two readers use; on an empty table MAX
        // gives NULL and no row changes.
        db().update("data_wallet", values, "rowid = (SELECT MAX(rowid) FROM data_wallet)", null);
    }

    // endregion
}
