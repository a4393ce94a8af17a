package com.dorbevex.android.internal.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PermissionsUtils;

/**
 * Follows the device location through android.location while the app is in the foreground and
 * location logs may be collected. Each new fix is kept for campaign triggering and logged as a
 * location event.
 */
public class FaLocationManager implements Configuration.ConfigurationChangeListener, LocationListener {

    private static final String TAG = DorbeVex.class.getName();
    private static final long MIN_TIME_BETWEEN_UPDATES = 60 * 1000; // in ms
    private static final float MIN_DISTANCE_BETWEEN_UPDATES = 100; // in m

    private final Context context;
    private final LocationManager locationManager;
    private Location location;
    private boolean foreground = false;
    private boolean listening = false;

    private FaLocationManager(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static FaLocationManager init(Context context) {
        return new FaLocationManager(context.getApplicationContext());
    }

    /**
     * The last fix received, or null before the first one.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Hub calls this before Configuration is initialized. Nothing is requested until the app comes
     * to the foreground, so the authorizations are only read from then on.
     */
    public void start() {
        updateListening();
    }

    public void foregroundStateChanged(boolean toForeground) {
        foreground = toForeground;
        updateListening();
    }

    @Override
    public void onCanCollectLocationLogsChanged(boolean canCollect) {
        updateListening();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        Hub.getLogManager().log(location);
    }

    private synchronized void updateListening() {
        boolean shouldListen = foreground
                && Configuration.canCollectLocationLogs()
                && PermissionsUtils.hasGrantedLocationPermission(context);
        if (locationManager == null || shouldListen == listening) {
            return;
        }

        try {
            if (shouldListen) {
                String provider = locationManager.getBestProvider(new Criteria(), true);
                if (provider == null) {
                    Ln.w(TAG, "No location provider enabled");
                    return;
                }
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                if (lastKnown != null) {
                    location = lastKnown;
                }
                locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES,
                        MIN_DISTANCE_BETWEEN_UPDATES, this, Looper.getMainLooper());
            } else {
                locationManager.removeUpdates(this);
            }
            listening = shouldListen;
        } catch (SecurityException e) {
            Ln.e(TAG, "Location permission missing", e);
        }
    }
}
