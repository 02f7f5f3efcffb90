/*
 * Keeps a registry of open activities so the app can close them together. Each added activity is
 * held through a soft reference, keyed by its class name, in one static map that every caller of
 * getInstance shares. exitApp stops the location client if it is running, finishes each activity
 * that is still reachable and then ends the process, while finishAll only finishes them.
 */
package com.jalsafen.app;

import android.app.Activity;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ActivityStack {
    /**
     * Keyed by class name, so adding a second instance of the same class replaces the first entry.
     * Nothing here removes entries, and a cleared soft reference makes get() return null.
     */
    private static HashMap<String, SoftReference<Activity>> activityRefs;
    private static ActivityStack instance;

    static {
        ActivityStack.activityRefs = new HashMap<String, SoftReference<Activity>>();
    }

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (ActivityStack.instance == null) {
            ActivityStack.instance = new ActivityStack();
        }
        return ActivityStack.instance;
    }

    public void addActivity(final Activity activity) {
        ActivityStack.activityRefs.put(activity.getClass().getName(),
                new SoftReference<Activity>(activity));
    }

    public void exitApp() {
        if (AppContext.locationClient != null && AppContext.locationClient.isStarted()) {
            AppContext.locationClient.stop();
        }

        for (final String key : ActivityStack.activityRefs.keySet()) {
            final SoftReference<Activity> ref = ActivityStack.activityRefs
                    .get(key);
            if (ref != null) {
                final Activity activity = ref.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        System.exit(0);
    }

    /**
     * Finishes every activity still referenced, without ending the process.
     */
    public void finishAll() {
        for (final SoftReference<Activity> ref : ActivityStack.activityRefs.values()) {
            final Activity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
