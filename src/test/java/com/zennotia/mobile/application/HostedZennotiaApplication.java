package com.zennotia.mobile.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zennotia.mobile.service.RmsgService;

import org.robolectric.Robolectric;

/**
 * The app's Application joined to its host (Robolectric) as Android would join it: the realtime service
 * that onCreate binds is created and hands its binder to the connection (Robolectric alone hands a bare
 * connection with no component). Named in robolectric.properties.
 */
public class HostedZennotiaApplication extends ZennotiaApplication {

    @Override
    public void onCreate() {
        Intent service = new Intent(this, RmsgService.class);
        RmsgService rmsg = Robolectric.buildService(RmsgService.class, service).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(this, RmsgService.class), rmsg.onBind(service));
        super.onCreate();
    }
}
