/*
 * Creates and upgrades the SDK's SQLite database, which holds sessions, logs, campaign trigger
 * configuration, user attributes, push messages, the data-wallet policy and GDPR records. onCreate
 * and onUpgrade both go to migrate, with onCreate passing 0, so a new install runs every step an
 * upgrading install would. Each step guards on the previous version and the steps run in ascending
 * order. Below 11 all tables are dropped and rebuilt. Below 12 the data-wallet and GDPR tables are
 * added and the default policy row is inserted.
 */
package com.dorbevex.android.internal.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.followanalytics.datawallet.Policy;
import com.dorbevex.android.internal.DataWallet;

class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "faagent";
    /**
     * Must match the highest version step in migrate. Raising it needs a new oldVersion check
     * added after the existing ones.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String TAG = "DataBaseHelper";
    private static final String COMMA_SEP = " , ";
    private static final String PRIMARY_KEY = " PRIMARY KEY";
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    /**
     * With FAIL, a duplicate value aborts the offending INSERT or UPDATE with a constraint error
     * instead of replacing the existing row.
     */
    private static final String UNIQUE = " UNIQUE ON CONFLICT FAIL";
    private static final String NOT_NULL = " NOT NULL";
    private static final String CREATE_TABLE = "CREATE TABLE ";
    /**
     * One row per session. session_local_id is the id that logs refer to, and closed is the flag
     * consulted when sessions are closed.
     */
    private static final String CREATE_SESSIONS_TABLE =
            CREATE_TABLE + "sessions(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "session_local_id" + INTEGER_TYPE + COMMA_SEP +
                    "session_id" + TEXT_TYPE + COMMA_SEP +
                    "start_date" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "id_date" + INTEGER_TYPE + COMMA_SEP +
                    "closed" + INTEGER_TYPE +    //0 : not closed, !0 : closed
                    ");";
    /**
     * Logs link to a session only through session_local_id, and there is no foreign key, so
     * deleting a session leaves its log rows in place.
     */
    private static final String CREATE_LOGS_TABLE =
            CREATE_TABLE + "logs(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "session_local_id" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "log_type" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "log_details" + TEXT_TYPE + COMMA_SEP +
                    "log_name" + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    "log_user_id" + TEXT_TYPE + COMMA_SEP +
                    "log_date" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "log_sent" + INTEGER_TYPE + NOT_NULL +
                    ");";
    /**
     * identifier is unique per campaign. viewed, triggered, canceled and in_app_delay must be
     * supplied on insert because they are NOT NULL without defaults.
     */
    private static final String CREATE_CAMPAIGNS_TABLE =
            CREATE_TABLE + "campaigns(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "identifier" + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    "has_trigger" + INTEGER_TYPE + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "start_date" + INTEGER_TYPE + COMMA_SEP +
                    "end_date" + INTEGER_TYPE + COMMA_SEP +
                    "type" + TEXT_TYPE + COMMA_SEP +
                    "content" + TEXT_TYPE + COMMA_SEP +
                    "viewed" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "triggered" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "canceled" + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                    "in_app_delay" + INTEGER_TYPE + NOT_NULL +
                    ");";

    private static final String CREATE_TRIGGER_CONF_TABLE =
            CREATE_TABLE + "triggers_confs(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "campaign_identifier" + TEXT_TYPE + UNIQUE + COMMA_SEP +
                    "every_time" + INTEGER_TYPE + COMMA_SEP +
                    "boolean_logic" + TEXT_TYPE +
                    ");";

    /**
     * trigger_conf_identifier is unique here, so a trigger configuration can hold at most one
     * unless-event row.
     */
    private static final String CREATE_TRIGGER_CONF_UNLESS_EVENT_TABLE =
            CREATE_TABLE + "unless_event(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "trigger_conf_identifier" + INTEGER_TYPE + UNIQUE + COMMA_SEP +
                    "campaign_identifier" + TEXT_TYPE + COMMA_SEP +
                    "boolean_logic" + TEXT_TYPE +
                    ");";

    private static final String CREATE_TRIGGER_TABLE =
            CREATE_TABLE + "triggers(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "trigger_conf_identifier" + TEXT_TYPE + COMMA_SEP +
                    "campaign_identifier" + TEXT_TYPE + COMMA_SEP +
                    "boolean_logic" + TEXT_TYPE + COMMA_SEP +
                    "app_launch_count" + INTEGER_TYPE +
                    ");";

    private static final String CREATE_EVENT_CONF_TABLE =
            CREATE_TABLE + "event_conf(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "trigger_identifier" + TEXT_TYPE + COMMA_SEP +
                    "campaign_identifier" + TEXT_TYPE + COMMA_SEP +
                    "identifier" + TEXT_TYPE + COMMA_SEP +
                    "threshold" + INTEGER_TYPE + COMMA_SEP +
                    "count" + INTEGER_TYPE + COMMA_SEP +
                    "operator" + TEXT_TYPE +
                    ");";

    private static final String CREATE_EVENT_TABLE =
            CREATE_TABLE + "events(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "event_conf_identifier" + TEXT_TYPE + COMMA_SEP +
                    "campaign_identifier" + TEXT_TYPE + COMMA_SEP +
                    "name" + TEXT_TYPE + COMMA_SEP +
                    "is_unless_event" + INTEGER_TYPE + COMMA_SEP +
                    "type" + INTEGER_TYPE + COMMA_SEP +
                    "detail_string" + TEXT_TYPE + COMMA_SEP +
                    "detail_hash" + TEXT_TYPE + COMMA_SEP +
                    "unless_event_triggered" + INTEGER_TYPE +
                    ");";

    private static final String CREATE_GEOFENCING_AREA_TABLE =
            CREATE_TABLE + "geofencing_areas(" +
                    "_id INTEGER" + PRIMARY_KEY + COMMA_SEP +
                    "trigger_conf_identifier" + TEXT_TYPE + COMMA_SEP +
                    "campaign_identifier" + TEXT_TYPE + COMMA_SEP +
                    "area_id" + TEXT_TYPE + COMMA_SEP +
                    "latitude" + REAL_TYPE + COMMA_SEP +
                    "longitude" + REAL_TYPE + COMMA_SEP +
                    "radius" + INTEGER_TYPE +
                    ");";

    /**
     * The composite primary key rejects a second row with the same customer, key, value and action
     * type, so one key can hold several values or actions.
     */
    private static final String CREATE_ATTRIBUTE_TABLE =
            CREATE_TABLE + "user_attribute(" +
                    "customer_id" + TEXT_TYPE + COMMA_SEP +
                    "customer_id_type" + TEXT_TYPE + COMMA_SEP +
                    "attribute_key" + TEXT_TYPE + COMMA_SEP +
                    "attribute_value" + TEXT_TYPE + COMMA_SEP +
                    "attribute_type" + TEXT_TYPE + COMMA_SEP +
                    "attribute_added_time" + INTEGER_TYPE + COMMA_SEP +
                    "action_type" + TEXT_TYPE + COMMA_SEP +
                    " PRIMARY KEY ( customer_id , attribute_key , attribute_value , action_type) " +
                    ");";
    /**
     * Push messages are keyed by their id. added_time is stored as text rather than as an integer
     * timestamp.
     */
    private static final String CREATE_FOLLOW_PUSH_TABLE =
            CREATE_TABLE + "fa_push_message(" +
                    "id" + TEXT_TYPE + COMMA_SEP +
                    "type" + TEXT_TYPE + COMMA_SEP +
                    "data" + TEXT_TYPE + COMMA_SEP +
                    "state" + INTEGER_TYPE + COMMA_SEP +
                    "added_time" + TEXT_TYPE + COMMA_SEP +
                    " PRIMARY KEY ( id) " +
                    ");";
    /**
     * The policy version is the primary key, so each version can appear at most once. The CHECK
     * limits isRead to 0 or 1.
     */
    private static final String CREATE_DATA_WALLET_TABLE =
            // !!! isRead is an Integer type in the database but is converted to Boolean in the Java code
            CREATE_TABLE + "data_wallet(" +
                    "version" + TEXT_TYPE + PRIMARY_KEY + NOT_NULL + COMMA_SEP +
                    "policy" + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    "isRead" + INTEGER_TYPE + NOT_NULL + " CHECK (isRead IN (0,1))" +
                    ");";
    /**
     * GDPR records are keyed by token, and type and date are required. date is kept as text.
     */
    private static final String CREATE_GDPR_TABLE =
            CREATE_TABLE + "gdpr(" +
                    "token" + TEXT_TYPE + PRIMARY_KEY + NOT_NULL + COMMA_SEP +
                    "type" + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    "date" + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                    "identifier" + TEXT_TYPE +
                    ")";


    //_______________________________________________________
    //                                            constructor
    protected DataBaseHelper(final Context context) {
        // Passes a null cursor factory, so the platform's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //_______________________________________________________
    //                     android.database.sqlite.SQLiteOpenHelper


    @Override
    public void onCreate(final SQLiteDatabase db) {
        // A fresh database goes through the same path as an upgrade from version 0, which runs
        // both steps.
        migrate(db, 0);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // newVersion is ignored, and only the starting version decides which steps run. For
        // example, from 11 only the second step runs, while from 5 both run.
        migrate(db, oldVersion);
    }


    //_______________________________________________________
    //                                     private behaviour
    private void migrate(final SQLiteDatabase db, final int oldVersion) {
        // Before version 11 nothing is kept, and every table, data_wallet included, is dropped and
        // recreated empty. Any stored logs, sessions and campaigns are lost.
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS sessions");
            db.execSQL("DROP TABLE IF EXISTS logs");
            db.execSQL("DROP TABLE IF EXISTS campaigns");
            db.execSQL("DROP TABLE IF EXISTS triggers_confs");
            db.execSQL("DROP TABLE IF EXISTS unless_event");
            db.execSQL("DROP TABLE IF EXISTS triggers");
            db.execSQL("DROP TABLE IF EXISTS event_conf");
            db.execSQL("DROP TABLE IF EXISTS events");
            db.execSQL("DROP TABLE IF EXISTS geofencing_areas");
            db.execSQL("DROP TABLE IF EXISTS user_attribute");
            db.execSQL("DROP TABLE IF EXISTS fa_push_message");
            db.execSQL("DROP TABLE IF EXISTS data_wallet");
            db.execSQL(CREATE_SESSIONS_TABLE);
            db.execSQL(CREATE_LOGS_TABLE);
            db.execSQL(CREATE_CAMPAIGNS_TABLE);
            db.execSQL(CREATE_TRIGGER_CONF_TABLE);
            db.execSQL(CREATE_TRIGGER_CONF_UNLESS_EVENT_TABLE);
            db.execSQL(CREATE_TRIGGER_TABLE);
            db.execSQL(CREATE_EVENT_CONF_TABLE);
            db.execSQL(CREATE_EVENT_TABLE);
            db.execSQL(CREATE_GEOFENCING_AREA_TABLE);
            db.execSQL(CREATE_ATTRIBUTE_TABLE);
            db.execSQL(CREATE_FOLLOW_PUSH_TABLE);
        }
        // Runs after the first step for any version below 11 as well, so data_wallet, which the
        // first step drops, is always recreated here.
        if (oldVersion < 12) {
            db.execSQL(CREATE_DATA_WALLET_TABLE);
            db.execSQL(CREATE_GDPR_TABLE);
            Policy policy = DataWallet.getDefaultPolicy();
            // Inserts through the db handed to migrate, because the helper is still opening the
            // database. The read flag is true only when the default policy's version equals
            // VERSION_ZERO's version.
            Database.getInstance().insertPolicy(db, policy.getVersion(), policy.toString(), policy.getVersion().equals(Policy.VERSION_ZERO.getVersion()));
        }
    }
}
