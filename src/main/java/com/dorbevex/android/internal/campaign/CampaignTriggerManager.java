package com.dorbevex.android.internal.campaign;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.location.GeofencingLocationRegister.GeofencingArea;
import com.dorbevex.android.internal.object.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides which stored campaigns a log triggers or cancels. A campaign's trigger is the "trigger"
 * object of the JSON the server sent for it, kept in the "content" column of the campaigns table:
 * <pre>
 * "trigger": {"every_time": false,
 *             "events": [{"name": "Purchase", "threshold": 2}],
 *             "unless_events": ["Logout"],
 *             "geofencing_areas": [{"area_id": "shop", "latitude": 48.85, "longitude": 2.35, "radius": 100}]}
 * </pre>
 * A campaign triggers on the log that brings one of its events to its threshold (1 when absent),
 * provided the device is inside one of its areas when it has any. Once viewed, it triggers again
 * only when every_time is set. A log named in unless_events cancels it until the next session.
 * A campaign with a "zip_url" is an in-app campaign whose template is that archive.
 */
public class CampaignTriggerManager {

    private static final String TAG = DorbeVex.class.getName();
    /**
     * The database file DataBaseHelper creates. Database has no reader for the campaigns, so they
     * are read here on a connection of their own.
     */
    private static final String DATABASE_NAME = "faagent";

    private static CampaignTriggerManager instance;

    private List<Trigger> triggers = new ArrayList<>();
    /**
     * Counts per campaign and event name. They outlive loadCampaigns, which runs for every log.
     */
    private final Map<String, Integer> eventCounts = new HashMap<>();
    private final Set<String> canceledIdentifiers = new HashSet<>();
    private final List<Campaign> newlyCanceled = new ArrayList<>();

    private CampaignTriggerManager() {
    }

    public static synchronized CampaignTriggerManager getInstance() {
        if (instance == null) {
            instance = new CampaignTriggerManager();
        }
        return instance;
    }

    /**
     * Reloads the campaigns that have a trigger. Before the database exists there are none.
     */
    public synchronized void loadCampaigns() {
        List<Trigger> loaded = new ArrayList<>();
        File file = Hub.getContext().getDatabasePath(DATABASE_NAME);
        if (file.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                cursor = db.query("campaigns", new String[]{"identifier", "content", "viewed", "triggered"},
                        "has_trigger = ?", new String[]{"1"}, null, null, null);
                while (cursor.moveToNext()) {
                    try {
                        loaded.add(new Trigger(new JSONObject(cursor.getString(1)),
                                cursor.getInt(2) != 0, cursor.getInt(3) != 0));
                    } catch (JSONException e) {
                        Ln.e(TAG, "Cannot read the trigger of campaign " + cursor.getString(0), e);
                    }
                }
            } catch (SQLiteException e) {
                Ln.e(TAG, "Cannot load the campaigns", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        }
        triggers = loaded;
    }

    public synchronized List<GeofencingArea> getAllGeofencingAreas() {
        List<GeofencingArea> areas = new ArrayList<>();
        for (Trigger trigger : triggers) {
            areas.addAll(trigger.areas);
        }
        return areas;
    }

    public synchronized void incrementEventCountForLog(Log log, Location location) {
        // A new session lets every campaign trigger again, as Database.resetCampaignsForNewSession
        // does for the stored flags.
        if ("FALogNameStartSession".equalsIgnoreCase(log.getName())) {
            eventCounts.clear();
            canceledIdentifiers.clear();
        }
        for (Trigger trigger : triggers) {
            if (trigger.thresholds.containsKey(log.getName())) {
                String key = countKey(trigger, log.getName());
                Integer count = eventCounts.get(key);
                eventCounts.put(key, count == null ? 1 : count + 1);
            }
        }
    }

    /**
     * @return the campaigns this log triggers, each marked as triggered
     */
    public synchronized List<Campaign> processTriggeredCampaigns(Location location, String logName) {
        List<Campaign> triggered = new ArrayList<>();
        for (Trigger trigger : triggers) {
            Campaign campaign = trigger.campaign;
            Integer threshold = trigger.thresholds.get(logName);
            if (threshold == null || canceledIdentifiers.contains(campaign.getIdentifier())) {
                continue;
            }
            if (!campaign.isEveryTime() && (trigger.viewed || campaign.isTriggered())) {
                continue;
            }
            String key = countKey(trigger, logName);
            Integer count = eventCounts.get(key);
            if (count == null || count < threshold || !trigger.isInArea(location)) {
                continue;
            }
            // Counting starts again, so an every-time campaign needs the threshold again.
            eventCounts.remove(key);
            campaign.setTriggered(true);
            triggered.add(campaign);
        }
        return triggered;
    }

    public synchronized void trigUnlessEventForLog(Log log, Location location) {
        for (Trigger trigger : triggers) {
            if (trigger.unlessEvents.contains(log.getName())
                    && canceledIdentifiers.add(trigger.campaign.getIdentifier())) {
                newlyCanceled.add(trigger.campaign);
            }
        }
    }

    /**
     * @return the campaigns canceled since the last call
     */
    public synchronized List<Campaign> processCanceledCampaigns() {
        List<Campaign> canceled = new ArrayList<>(newlyCanceled);
        newlyCanceled.clear();
        return canceled;
    }

    private static String countKey(Trigger trigger, String eventName) {
        return trigger.campaign.getIdentifier() + '\n' + eventName;
    }

    private static class Trigger {
        private final Campaign campaign;
        private final boolean viewed;
        private final Map<String, Integer> thresholds = new HashMap<>();
        private final Set<String> unlessEvents = new HashSet<>();
        private final List<GeofencingArea> areas = new ArrayList<>();

        Trigger(JSONObject content, boolean viewed, boolean triggered) throws JSONException {
            JSONObject trigger = content.getJSONObject("trigger");
            String identifier = content.getString("identifier");
            boolean everyTime = trigger.optBoolean("every_time", false);
            String zipUrl = content.optString("zip_url", null);
            this.campaign = zipUrl != null ? new InAppCampaign(identifier, everyTime, zipUrl)
                    : new Campaign(identifier, everyTime);
            this.campaign.setTriggered(triggered);
            this.viewed = viewed;

            JSONArray events = trigger.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                thresholds.put(event.getString("name"), event.optInt("threshold", 1));
            }
            JSONArray unless = trigger.optJSONArray("unless_events");
            for (int i = 0; unless != null && i < unless.length(); i++) {
                unlessEvents.add(unless.getString(i));
            }
            JSONArray geofencingAreas = trigger.optJSONArray("geofencing_areas");
            for (int i = 0; geofencingAreas != null && i < geofencingAreas.length(); i++) {
                JSONObject area = geofencingAreas.getJSONObject(i);
                areas.add(new GeofencingArea(area.getString("area_id"), area.getDouble("latitude"),
                        area.getDouble("longitude"), (float) area.getDouble("radius")));
            }
        }

        boolean isInArea(Location location) {
            if (areas.isEmpty()) {
                return true;
            }
            if (location == null) {
                return false;
            }
            for (GeofencingArea area : areas) {
                if (area.contains(location)) {
                    return true;
                }
            }
            return false;
        }
    }
}
