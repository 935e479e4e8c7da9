package com.zennotia.mobile.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import app.database.DatabaseHelper;

import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.service.RmsgService;

import org.robolectric.Robolectric;

/**
 * The app's Application joined to its host (Robolectric) as Android would join it: the realtime service
 * that onCreate binds is created and hands its binder to the connection (Robolectric alone hands a bare
 * connection with no component). Named in robolectric.properties. Each test is a new process of the app: the
 * process-wide statics the app keeps (its open database, the caches of the local tables, the notice flag)
 * start empty, as Android starts them, instead of holding the previous test's.
 */
public class HostedZennotiaApplication extends ZennotiaApplication {

    @Override
    public void onCreate() {
        newProcess();
        Intent service = new Intent(this, RmsgService.class);
        RmsgService rmsg = Robolectric.buildService(RmsgService.class, service).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(this, RmsgService.class), rmsg.onBind(service));
        super.onCreate();
    }

    private static void newProcess() {
        DatabaseHelper.instance = null;
        database = null;
        AppDataManager.config = null;
        FcmConfigManager.pendingToken = null;
        RmsgManager.infoLoaded = false;
        RmsgManager.cachedInfo = null;
        AppBaseActivity.setLocationActive(false);
        MemberManager.memberLoaded = false;
        MemberManager.cachedMember = null;
        MemberManager.formDataLoaded = false;
        MemberManager.cachedFormData = null;
        MemberManager.introEverLoaded = false;
        MemberManager.introEverValue = null;
        MemberManager.trackPolicyLoaded = false;
        MemberManager.trackPolicyValue = null;
        MemberManager.analyzeInfoLoaded = false;
        MemberManager.cachedAnalyzeInfo = null;
        MemberManager.instockFuncLoaded = false;
        MemberManager.cachedInstockFuncData = null;
        MemberManager.localFcmTokenLoaded = false;
        MemberManager.localFcmToken = null;
        MemberManager.delActQuestionsLoaded = false;
        MemberManager.cachedDelActQuestions = null;
    }
}
