package com.zennotia.mobile.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zennotia.mobile.service.RmsgService;

import app.database.DatabaseHelper;

import org.robolectric.Robolectric;

/**
 * The app's Application joined to its host (Robolectric) as Android would join it: the realtime service
 * that onCreate binds is created and hands its binder to the connection (Robolectric alone hands a bare
 * connection with no component). Named in robolectric.properties.
 */
public class HostedZennotiaApplication extends ZennotiaApplication {

    @Override
    public void onCreate() {
        // A new Application is a new process: no database helper is left from an earlier one.
        DatabaseHelper.instance = null;
        database = null;
        Intent service = new Intent(this, RmsgService.class);
        RmsgService rmsg = Robolectric.buildService(RmsgService.class, service).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(this, RmsgService.class), rmsg.onBind(service));
        super.onCreate();
    }
}
