// Stand-in for com.facebook.FacebookSdk of facebook-core (a host SDK: it needs a Facebook application id and the
// network). It keeps its switches and the initialised state, with the real getters; nothing is sent.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean autoInitEnabled = true;
    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile boolean advertiserIDCollectionEnabled = true;
    private static volatile Context applicationContext;
    private static volatile boolean fullyInitialized;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    /**
     * This stub only keeps the application context, while the SDK's sdkInitialize also loads the
     * app id and other settings from the manifest.
     */
    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Argument 'applicationContext' cannot be null");
        }
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** As in the real SDK, needs sdkInitialize first. */
    public static void fullyInitialize() {
        if (!isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
        fullyInitialized = true;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
