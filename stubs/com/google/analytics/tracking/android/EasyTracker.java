/*
 * Stand-in for the Google Analytics v3 EasyTracker, which can't be had here: screens and events
 * are logged through android.util.Log, and not at all while the user has opted out.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker stand-in";

    private static EasyTracker instance;

    private final GoogleAnalytics analytics;

    private EasyTracker(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker(context);
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        send("screen start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        send("screen stop " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> hit) {
        send("hit " + hit);
    }

    private void send(String message) {
        if (analytics.getAppOptOut()) {
            return;
        }
        Log.i(TAG, message);
    }
}
