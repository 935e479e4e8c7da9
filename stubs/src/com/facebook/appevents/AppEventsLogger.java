// Stand-in for com.facebook.appevents.AppEventsLogger of facebook-core (a host SDK that sends app events to
// Facebook): activateApp checks, as the real one does, that the SDK was initialised; no event is sent.
package com.facebook.appevents;

import android.app.Application;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The Facebook sdk must be initialized before calling activateApp");
        }
        if (application == null) {
            throw new NullPointerException("application");
        }
    }
}
