package com.dorbevex.android.internal.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.Details;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the campaigns' geofencing areas with android.location proximity alerts. Entering or
 * leaving an area is logged as a system event whose details are the area id, which campaign
 * triggers can then use. Proximity alerts need the fine location permission.
 */
public class GeofencingLocationRegister {

    private static final String TAG = DorbeVex.class.getName();
    private static final String ACTION_GEOFENCE = "com.dorbevex.android.geofence";
    private static final String EXTRA_AREA_ID = "com.dorbevex.internal.AREA_ID";

    /**
     * One area of a campaign trigger: a circle of radius metres around a point.
     */
    public static class GeofencingArea {
        private final String id;
        private final double latitude;
        private final double longitude;
        private final float radius;

        public GeofencingArea(String id, double latitude, double longitude, float radius) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public boolean contains(Location location) {
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= radius;
        }
    }

    private final List<PendingIntent> registeredAlerts = new ArrayList<>();
    private boolean receiverRegistered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
            Hub.getLogManager().log(3,
                    entering ? "FALogNameUserEnteredArea" : "FALogNameUserExitedArea",
                    new Details(intent.getStringExtra(EXTRA_AREA_ID)));
        }
    };

    /**
     * Replaces the areas registered before, so calling it again with the same areas adds no
     * duplicate alert.
     */
    public synchronized void registerGeofences(Context context, List<GeofencingArea> areas) {
        Context appContext = context.getApplicationContext();
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !PermissionsUtils.hasFineLocationPermission(appContext)) {
            return;
        }

        try {
            for (PendingIntent alert : registeredAlerts) {
                locationManager.removeProximityAlert(alert);
            }
            registeredAlerts.clear();

            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter(ACTION_GEOFENCE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(receiver, filter);
                }
                receiverRegistered = true;
            }

            for (int i = 0; i < areas.size(); i++) {
                GeofencingArea area = areas.get(i);
                Intent intent = new Intent(ACTION_GEOFENCE)
                        .setPackage(appContext.getPackageName())
                        .putExtra(EXTRA_AREA_ID, area.id);
                // The request code keeps one pending intent per area; the location manager adds the
                // entering flag to it, so it must stay mutable.
                PendingIntent alert = PendingIntent.getBroadcast(appContext, i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                locationManager.addProximityAlert(area.latitude, area.longitude, area.radius, -1, alert);
                registeredAlerts.add(alert);
            }
        } catch (SecurityException e) {
            Ln.e(TAG, "Location permission missing for geofencing", e);
        }
    }
}
