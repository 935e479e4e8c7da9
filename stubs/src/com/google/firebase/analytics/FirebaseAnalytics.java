// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Google Analytics for Firebase, a host SDK that
// sends to Google's servers): one instance per process that keeps the collection switch; nothing is sent.
// isAnalyticsCollectionEnabled() is a hook for tests (not real API).
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Test hook (not in the real SDK): the last value given to setAnalyticsCollectionEnabled (on by default). */
    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }
}
