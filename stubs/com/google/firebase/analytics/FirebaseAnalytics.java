package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics, which no registry serves; nothing is sent to a service. While
 * collection is enabled, events, user properties and screens go to the Android log.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private volatile boolean enabled;

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (enabled) Log.i(TAG, "user property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) Log.i(TAG, "event " + name + " " + params);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (enabled) Log.i(TAG, "screen " + screenName);
    }
}
