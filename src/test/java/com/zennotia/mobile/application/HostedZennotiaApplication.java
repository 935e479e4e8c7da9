package com.zennotia.mobile.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.service.RmsgService;

import app.database.DatabaseHelper;

import org.robolectric.Robolectric;

/**
 * The app's Application joined to its host (Robolectric) as Android would join it: the realtime service
 * that onCreate binds is created and hands its binder to the connection (Robolectric alone hands a bare
 * connection with no component). Each test's app is a new process, as Android starts one: Robolectric keeps
 * the statics of the app before it, so its database helper (whose database was closed) and the caches read
 * from that database are dropped. Named in robolectric.properties.
 */
public class HostedZennotiaApplication extends ZennotiaApplication {

    @Override
    public void onCreate() {
        DatabaseHelper.instance = null;
        MemberManager.memberLoaded = MemberManager.formDataLoaded = MemberManager.introEverLoaded = false;
        MemberManager.trackPolicyLoaded = MemberManager.analyzeInfoLoaded = MemberManager.instockFuncLoaded = false;
        MemberManager.localFcmTokenLoaded = MemberManager.delActQuestionsLoaded = RmsgManager.infoLoaded = false;
        Intent service = new Intent(this, RmsgService.class);
        RmsgService rmsg = Robolectric.buildService(RmsgService.class, service).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(this, RmsgService.class), rmsg.onBind(service));
        super.onCreate();
    }
}
