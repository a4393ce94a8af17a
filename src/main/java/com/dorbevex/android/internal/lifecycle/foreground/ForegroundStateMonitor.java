package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether the app has a started activity, from the application's activity lifecycle
 * callbacks. The app is in the foreground from the first onActivityStarted until the last
 * onActivityStopped.
 */
public class ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundStateListener {
        /**
         * @param toForeground true when the app comes to the foreground, false when it leaves it
         */
        void foregroundStateChanged(boolean toForeground);

        void onActivityLaunched(Activity activity);
    }

    private final Application application;
    private final ForegroundStateListener listener;
    private int startedActivities = 0;

    private ForegroundStateMonitor(Application application, ForegroundStateListener listener) {
        this.application = application;
        this.listener = listener;
    }

    public static ForegroundStateMonitor choose(Context context, ForegroundStateListener listener) {
        return new ForegroundStateMonitor((Application) context.getApplicationContext(), listener);
    }

    public void start() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        listener.onActivityLaunched(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            listener.foregroundStateChanged(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop without a matching start (callbacks registered mid-activity) is ignored.
        if (startedActivities == 0) {
            return;
        }
        startedActivities--;
        if (startedActivities == 0) {
            listener.foregroundStateChanged(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
