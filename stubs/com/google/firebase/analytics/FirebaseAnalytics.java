// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served by any
// registry): nothing is sent anywhere; while collection is enabled, events and user data are
// written to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) Log.d(TAG, "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        if (collectionEnabled) Log.d(TAG, "user property " + name + " = " + value);
    }

    public void setUserId(String id) {
        if (collectionEnabled) Log.d(TAG, "user id " + id);
    }
}
