package com.zennotia.mobile.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.AppTrackManager;
import com.zennotia.mobile.manager.FcmConfigManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.service.RmsgService;

import app.database.DatabaseHelper;

import org.robolectric.Robolectric;

/**
 * The app's Application joined to its host (Robolectric) as Android would join it: the realtime service
 * that onCreate binds is created and hands its binder to the connection (Robolectric alone hands a bare
 * connection with no component). Each test's Application is a new process: the statics the app keeps
 * for its process (the database helper, the managers' caches) start empty, as they would on a device,
 * instead of holding the previous test's (closed) database and member. Named in robolectric.properties.
 */
public class HostedZennotiaApplication extends ZennotiaApplication {

    /** The realtime service the host runs for the app (its connections are what the app keeps open). */
    public RmsgService rmsg;

    @Override
    public void onCreate() {
        startAsNewProcess();
        Intent service = new Intent(this, RmsgService.class);
        rmsg = Robolectric.buildService(RmsgService.class, service).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(this, RmsgService.class), rmsg.onBind(service));
        super.onCreate();
    }

    private static void startAsNewProcess() {
        DatabaseHelper.instance = null;
        database = null;
        AppBaseActivity.setLocationActive(false);
        MemberManager.cachedMember = null;
        MemberManager.memberLoaded = false;
        MemberManager.cachedFormData = null;
        MemberManager.formDataLoaded = false;
        MemberManager.introEverValue = null;
        MemberManager.introEverLoaded = false;
        MemberManager.trackPolicyValue = null;
        MemberManager.trackPolicyLoaded = false;
        MemberManager.cachedAnalyzeInfo = null;
        MemberManager.analyzeInfoLoaded = false;
        MemberManager.cachedInstockFuncData = null;
        MemberManager.instockFuncLoaded = false;
        MemberManager.localFcmToken = null;
        MemberManager.localFcmTokenLoaded = false;
        MemberManager.cachedDelActQuestions = null;
        MemberManager.delActQuestionsLoaded = false;
        FcmConfigManager.pendingToken = null;
        AppDataManager.config = null;
        RmsgManager.infoLoaded = false;
        RmsgManager.cachedInfo = null;
        SrchMgr.optionCache.clear();
        AppTrackManager.uploading = false;
        ZennotiaApplication.cityId = -1;
    }
}
