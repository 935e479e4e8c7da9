/*
 * Sets up process-wide services when the app starts and runs per-activity work from lifecycle
 * callbacks. onCreate opens the database, configures image loading, reads the version and installs
 * the ApiClient credential provider. It then registers the connection-error and badge receivers,
 * binds the real-time message (rmsg) service and installs ActivityTracker, and onTerminate undoes
 * these steps. ActivityTracker's callbacks drive rmsg sign-up, error-log upload,
 * notification-intent handling, config sync, city lookup, rmsg login or disconnect, and badge
 * refresh, each gated by the activity's type. State is shared through static fields (instance,
 * database, cityId, appVersion) that the static getters expose.
 */
package com.zennotia.mobile.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zennotia.acmn.net.ApiClient;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.ChatActivity2;
import com.zennotia.mobile.activity.ChatListActivity2;
import com.zennotia.mobile.activity.IntroActivity;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.StartActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.AppTrackManager;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.service.RmsgService;

import app.browser.ViewUtils;
import app.database.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.reflect.TypeToken;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

import me.leolin.shortcutbadger.ShortcutBadger;

import com.nostra13.universalimageloader.utils.StorageUtils;

public class ZennotiaApplication extends Application {

    public static final Logger logger = LoggerFactory.getLogger(ZennotiaApplication.class);

    public static String appVersion;
    /**
     * Starts at -1 until a location lookup returns a city. It is static, so the instance getter
     * and the static setter read and write one shared value.
     */
    public static int cityId = -1;
    /**
     * Written by initDatabase and read through getDatabase. It is volatile so other threads see
     * the reference once it is assigned.
     */
    public static volatile DatabaseHelper database;
    /**
     * The running application, set in onCreate.
     */
    public static ZennotiaApplication instance;
    /**
     * Guards the one-time version lookup in getAppVersion.
     */
    public final static Object versionLock = new Object();
    /**
     * Null until isDebugBuild first runs, and after that it caches the result.
     */
    public Boolean isDebuggable;
    public ActivityTracker activityTracker;
    /**
     * One permit with fair ordering, so startRmsgService and stopRmsgService run one at a time, in
     * arrival order.
     */
    public final Semaphore serviceLock = new Semaphore(1, true);
    /**
     * Epoch ms of the last accepted location update. It starts at 0, so the first
     * shouldUpdateLocation call always passes.
     */
    public long lastLocationTime;

    public ZennotiaApplication() {
    }

    /**
     * Returns the id it was given, so a caller can store the id and use it in one expression.
     */
    public static int setCityId(int cityId) {
        ZennotiaApplication.cityId = cityId;
        return cityId;
    }

    public int getCityId() {
        return cityId;
    }

    public static DatabaseHelper getDatabase() {
        return database;
    }

    public static ZennotiaApplication getInstance() {
        return instance;
    }

    public String getAppVersion() {
        // Double-checked lazy load: the second null check, made inside the lock, stops a thread
        // that waited on the lock from reading the package info again. A leading "v" is stripped,
        // so versionName "v3.2.1" gives "3.2.1". Any failure, including a null versionName, leaves
        // "0".
        if (appVersion == null) {
            synchronized (versionLock) {
                if (appVersion == null) {
                    try {
                        appVersion = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName.replaceFirst("^v", "");
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                        appVersion = "0";
                    }
                }
            }
        }
        return appVersion;
    }

    public boolean isDebugBuild() {
        if (isDebuggable != null) {
            return isDebuggable;
        }
        // Debuggable when the FLAG_DEBUGGABLE bit is set in the application flags. The result is
        // computed on the first call only.
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return isDebuggable;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The registerReceiver overload that takes a flags argument exists on Context from API 26
        // (O). Below that level the call goes through ViewUtils' wrapper, and from 26 up it goes
        // to the platform. The three registrations in this class pass RECEIVER_NOT_EXPORTED
        // through here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return ViewUtils.registerReceiverCompatWrapper(this, receiver, filter, flags);
        } else {
            return super.registerReceiver(receiver, filter, flags);
        }
    }


    //check network and GPS status
    public boolean isGpsEnabled() {
        // Checks only the GPS provider, so a device with network location but GPS off counts as
        // disabled.
        LocationManager locationManager = (LocationManager)
                getApplicationContext().getSystemService(LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected. No active network, or any
            // exception from the system service, gives false.
            return ni != null && ni.isConnectedOrConnecting();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            return false;
        }
    }
    public boolean hasNetwork() {
        return ZennotiaApplication.isNetworkConnected(this);
    }

    //Service
    public boolean isServiceRunning(Class<?> service) {
        // Scans the running services and matches by fully qualified class name. startRmsgService
        // and stopRmsgService use the result to decide whether to bind or unbind.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes null because updateBadgeCount does not need an activity to recount.
     */
    public void refreshBadge() {
        updateBadgeCount(null);
    }

    public BroadcastReceiver taskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent rcvIntent) {
            logger.info("onReceive callback");
            // Handles the connection-error broadcasts registered in registerConnErrReceiver. The
            // "data" extra is JSON with task, sc and errMsg, and an intent without it is ignored.
            if (!rcvIntent.hasExtra("data")) {
                return;
            }
            String rcvData = rcvIntent.getStringExtra("data");
            // Gson reads untyped JSON numbers as Double, which is why sc is cast to Double and
            // then turned into an int string. For example, 500 arrives as 500.0 and is saved as
            // "500", and a missing sc is saved as null.
            Map<String, Object> map =new Gson().fromJson(rcvData, new TypeToken<Map<String, Object>>() {}.getType());
            final String task = (String) map.get("task");
            final Double sc = (Double) map.get("sc");
            final String errMsg = (String) map.get("errMsg");
            // The log is saved on a new thread, so onReceive, which runs on the main thread, does
            // not wait on storage.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new AppTrackManager(context).saveErrLog(task, sc == null ? null : String.valueOf(sc.intValue()), errMsg);
                }
            }).start();

        }
    };
    public BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent rcvIntent) {
            // Any broadcast on the badge action recounts unread messages; the intent's contents
            // are never read.
            ZennotiaApplication.this.refreshBadge();
        }
    };


    public void handleStartup(Activity currentActivity) {
        // StartActivity is skipped. Every other started activity that passes onActivityStarted's
        // checks triggers an upload of the stored error logs.
        if (currentActivity instanceof StartActivity) {
            return;
        }
        AppTrackManager appTrackManager = new AppTrackManager(this);
        appTrackManager.uploadErrLogs();
    }

    public boolean isChatPageOnTop() {
        if (activityTracker == null) {
            return false;
        }
        return activityTracker.isMainPageOnTop();
    }

    /**
     * Only asks RmsgService to disconnect; the binding and rmsgReceiver stay in place.
     */
    public void stopRmsg() {
        RmsgService.sendDisconnect(this);
    }

    public void onActivityForeground(Activity currentActivity, boolean inForeground) {
        // Only MainPageActivity, ChatActivity2 and ChatListActivity2 affect the rmsg session.
        // Resuming one of them with a stored member sends a login, while pausing one, or resuming
        // without a member, sends a disconnect. Moving from one of these screens to another
        // therefore sends a disconnect on the pause and then a login on the resume.
        if (!(
                (currentActivity instanceof MainPageActivity)
                        || (currentActivity instanceof ChatActivity2)
                        || (currentActivity instanceof ChatListActivity2)
        )) {
            return;
        }
        if (inForeground && new MemberManager(this).hasMember()) {
            registerRmsg();
        } else {
            stopRmsg();
        }
    }

    public void handleLaunchIntent(Activity currentActivity) {
        // Hands the started activity's current intent to AppTrackManager for notification
        // handling.
        new AppTrackManager(this).handleNotificationIntent(currentActivity.getIntent());
    }

    public void updateBadgeCount(Activity currentActivity) {
        try {
            // The launcher badge is set to 1 whenever there is at least one unread message, not to
            // the count: 7 unread shows 1, and 0 removes the badge. Errors from counting or from
            // the badge library are logged and dropped.
            if (new InfoManager(this).countUnread() > 0) {
                ShortcutBadger.applyCount(this, 1);
            } else {
                ShortcutBadger.removeCount(this);
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    public void checkMainPageMessages(Activity currentActivity) {
        // Config sync runs only when MainPageActivity starts, and a sync error is only logged.
        if (!(currentActivity instanceof MainPageActivity)) {
            return;
        }
        AppDataManager appDataManager = new AppDataManager(this);
        appDataManager.syncConfigData(new AppDataManager.SyncResultCallback() {
            @Override
            public void onSyncResult(String error) {
                if (error != null) {
                    logger.error(error);
                }
            }
        });
    }

    public void updateCityLocation(Activity currentActivity) {
        // Stores the city for the device's last known location in cityId. The lookup is skipped
        // for the start, intro and web-view screens, when GPS is off, or when no last location is
        // known.
        if (
                (currentActivity instanceof StartActivity)
                        || (currentActivity instanceof IntroActivity)
                        || (currentActivity instanceof WvActivity)
        ) {
            return;
        }
        if (!isGpsEnabled()) {
            logger.error("gps is off");
            return;
        }
        Location location = getLastLocation();
        if (location == null) {
            logger.error("location empty, drop");
            return;
        }
        // shouldUpdateLocation runs first and records the time whenever 15 s have passed. So the
        // window restarts even when isLocationChanged then reports no change.
        if (shouldUpdateLocation() && ApiClient.isLocationChanged(location)) {
            try {
                // Calls the "location.city" API with an empty parameter map. The callback's
                // context is the activity that triggered the lookup.
                ApiRequest apiRequest = new ApiRequest(new ApiRequest.ApiRequestCallback() {
                    @Override
                    public android.content.Context getContext() {
                        return currentActivity;
                    }

                    @Override
                    public void onRequestSuccess(ApiResponse response) {
                        if (response.getStatus()) {
                            String jsonData = response.getJsonData();
                            JsonParser parser = new JsonParser();
                            JsonObject jsonObject = parser.parse(jsonData).getAsJsonObject();

                            // cityId changes only when the JSON status is true and the returned
                            // cityId is 0 or more. A -1 or a false status keeps the previous city.
                            if (jsonObject.get("status").getAsBoolean()) {
                                int cityId = jsonObject.get("cityId").getAsInt();
                                if (cityId > -1) {
                                    setCityId(cityId);
                                }
                            }
                        }
                    }

                    @Override
                    public void onRequestFailed(ApiResponse response) {
                    }
                }, "location.city", new HashMap<>());
                apiRequest.execute();
            } catch (Exception ex) {
            }
        }
    }

    public boolean shouldUpdateLocation() {
        // Allows at most one update per 15 000 ms. With the last accepted call at 100 000, a call
        // at 110 000 returns false and keeps the stored time, while a call at 116 000 returns true
        // and stores 116 000.
        long epochMillis = System.currentTimeMillis();
        long elapsedTime = epochMillis - lastLocationTime;
        if (elapsedTime < 15000L) {
            return false;
        }
        lastLocationTime = epochMillis;
        return true;
    }

    public Location getLastLocation() {
        return ViewUtils.getBestLastKnownLocation(getApplicationContext());
    }

    public final void disableAnalytics() {
        // Turns off Facebook auto-init, automatic app-event logging and advertiser-ID collection,
        // then turns off Firebase collection.
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        setAnalyticsEnabled(false);
    }

    public final void enableAnalytics() {
        setAnalyticsEnabled(true);
    }

    public final void setAnalyticsEnabled(boolean enable) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    public void initAnalytics() {
        // Starts from everything off. Firebase collection ends enabled in every case, but Facebook
        // is fully started only when the member's track policy is true, and a null policy counts
        // as false.
        disableAnalytics();
        Boolean trackPolicy = new MemberManager(getApplicationContext()).getTrackPolicy();
        if (trackPolicy != null && trackPolicy) {
            enableAnalyticsFull();
        }
        enableAnalytics();
    }

    public final void enableAnalyticsFull() {
        // Resets both SDKs to off first. It then enables Facebook auto logging and init,
        // initializes the SDK, activates app-event logging for this application, and finally turns
        // Firebase collection back on.
        disableAnalytics();

        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.fullyInitialize();

        AppEventsLogger.activateApp(this);
        enableAnalytics();
    }

    public BroadcastReceiver rmsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent rcvIntent) {
            logger.info("onReceive callback");
            // intern() lets the == checks below behave like equals, because the string literals
            // they compare against are interned. "messageArrived" hands the id and message to
            // handleMessageArrived, "deliveryComplete" is only logged, and any other value is
            // ignored.
            String act = rcvIntent.getStringExtra("act").intern();
            String logMsg;
            if (act == "messageArrived") {
                String id = rcvIntent.getStringExtra("id");
                String msg = rcvIntent.getStringExtra("msg");
                logMsg = String.format("act: %s, id: %s, msg: %s", act, id, msg);
                logger.info(logMsg);
                ZennotiaApplication.this.handleMessageArrived(id, msg);
            } else if (act == "deliveryComplete") {
                String msg = rcvIntent.getStringExtra("msg");
                logMsg = String.format("act: %s, msg: %s", act, msg);
                logger.info(logMsg);
            }
        }
    };

    public void registerActivityTracker() {
        // Installs the tracker at most once; a call made while it is set returns early.
        if (activityTracker != null) {
            return;
        }
        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);
    }

    public void unregisterActivityTracker() {
        if (activityTracker == null) {
            return;
        }
        unregisterActivityLifecycleCallbacks(activityTracker);
    }

    public void setupNetworkCallbacks() {
        // Gives ApiClient the app title, plus credentials built from the stored member's id and
        // getEncPass(). With no stored member, id() returns null.
        ApiClient.setProvider(new ApiClient.Provider() {
            @Override
            public String getTitle() {
                return getString(R.string.app_title);
            }

            @Override
            public ApiClient.Credentials id() {
                MemberManager memberManager = new MemberManager(ZennotiaApplication.this);
                Member member = memberManager.getMember();
                if (member == null) {
                    return null;
                }
                return new ApiClient.Credentials(String.valueOf(member.getId()), member.getEncPass());
            }
        });
    }

    public void startRmsgService() {
        try {
            // Holds serviceLock across the check and the bind, so a concurrent stopRmsgService
            // cannot interleave. The finally block releases the permit on the early return and on
            // failure as well.
            this.serviceLock.acquire();
            if (isServiceRunning(RmsgService.class)) {
                logger.info("running, drop setup");
                return;
            }
            // BIND_AUTO_CREATE creates the service if it is not running. rmsgReceiver is
            // registered right after so that the service's broadcasts reach it.
            bindService(new Intent(this, RmsgService.class), this.rmsgConnection, Context.BIND_AUTO_CREATE);
            registerReceiver(this.rmsgReceiver, new IntentFilter(RmsgService.BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            this.serviceLock.release();
        }
    }

    public void registerBadgeReceiver() {
        // Broadcasts on this action reach badgeReceiver, which recounts the badge.
        registerReceiver(this.badgeReceiver, new IntentFilter("com.zennotia.mobile.service.brdcst.badge"), Context.RECEIVER_NOT_EXPORTED);
    }

    public void registerConnErrReceiver() {
        // Broadcasts on this action reach taskReceiver, which saves the error log they carry.
        registerReceiver(this.taskReceiver, new IntentFilter("com.zennotia.acmn.net.brdcst.connerr"), Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterConnErrReceiver() {
        unregisterReceiver(this.taskReceiver);
    }

    public void unregisterBadgeReceiver() {
        unregisterReceiver(this.badgeReceiver);
    }

    public void closeDatabase() {
        // Does nothing when initDatabase never assigned a helper.
        if (database == null) {
            return;
        }
        database.close();
    }

    public void stopRmsgService() {
        try {
            // Takes the same lock as startRmsgService. When the service is running, rmsgReceiver
            // is unregistered and the connection unbound; otherwise nothing is torn down.
            this.serviceLock.acquire();
            if (!isServiceRunning(RmsgService.class)) {
                logger.info("running, drop teardown");
                return;
            }
            unregisterReceiver(rmsgReceiver);
            unbindService(rmsgConnection);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        } finally {
            this.serviceLock.release();
        }
    }

    /**
     * Only logs connect and disconnect; the binder is not kept.
     */
    public ServiceConnection rmsgConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.info("onServiceConnected: " + className.getClassName());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            logger.info("onServiceDisconnected: " + className.getClassName());
        }
    };

    public void signUpRmsg(final Activity currentActivity) {
        // Connects rmsg only when StartActivity starts and a member is stored. The result is only
        // logged.
        if (!(currentActivity instanceof StartActivity)) {
            return;
        }
        if (!new MemberManager(this).hasMember()) {
            return;
        }
        new RmsgManager(this).connect(new RmsgManager.ConnectCallback() {
            @Override
            public void onResult(String data, String error) {
                if (error != null) {
                    logger.error(String.format("rmsg singup err: %s", error));
                    return;
                }
                logger.info(String.format("rmsg singedup info: %s", data));
            }
        });
    }

    public void initDatabase() {
        try {
            // If the database cannot be opened, the app shows a toast, sends the user to the home
            // screen and kills its own process instead of continuing without a database.
            database = DatabaseHelper.getInstance(this);
        } catch (SQLiteCantOpenDatabaseException ex) {
            Toast.makeText(getApplicationContext(), "資料存取失敗，請檢查存取權限", Toast.LENGTH_LONG).show();
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap memory but
     * drops alpha. The disk cache lives in the app's own cache directory, and LimitedAgeDiskCache
     * drops files older than 600 seconds; 10*1024*1024 is 10 485 760 bytes. Two worker threads,
     * plus keeping one size per image in memory, limit memory use.
     */
    public void initImageLoader() {
        //设置图片加载显示的配置信息，options
        DisplayImageOptions options=new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.imageview_placeholder)
                .considerExifParams(true)
                .build();

        //设置ImageLoaderConfiguration
        ImageLoaderConfiguration configuration=new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .diskCacheExtraOptions(480,800,null)
                .threadPoolSize(2)
                .threadPriority(4)
                .tasksProcessingOrder(QueueProcessingType.FIFO) //先进先出
                .diskCacheSize(10*1024*1024)
                .diskCache(new LimitedAgeDiskCache(StorageUtils.getIndividualCacheDirectory(getApplicationContext()),600))
                .imageDecoder(new BaseImageDecoder(true))
                .denyCacheImageMultipleSizesInMemory()
                .build();

        //实例化configuration
        ImageLoader.getInstance().init(configuration);

    }

    /**
     * Order matters here. instance is set before anything can call getInstance, and the database
     * opens first because a failure ends the process. The ApiClient provider is installed before
     * rmsg starts. ActivityTracker is registered here because activities are created only after
     * Application.onCreate returns, so it sees the first onActivityCreated. Web data is cleared
     * before analytics are set up last.
     */
    @Override
    public void onCreate() {
        logger.info("onCreate callback");
        super.onCreate();
        instance = this;
        initDatabase();
        initImageLoader();
        initAppVersion();
        setupNetworkCallbacks();
        registerConnErrReceiver();
        startRmsgService();
        registerActivityTracker();
        registerBadgeReceiver();

        MemberManager.clearWebData(getApplicationContext());
        initAnalytics();
    }
    public void initAppVersion() {
        getAppVersion();
    }

    /**
     * Reconnects rmsg first; a connect error means the message is not stored. Unless isFromSelf
     * reports the message as the user's own, it is inserted and broadcast on a worker thread so
     * the database write stays off the main thread.
     */
    public void handleMessageArrived(final String id, final String msg) {
        RmsgManager rmsgManager = new RmsgManager(this);
        rmsgManager.connect(new RmsgManager.ConnectCallback() {
            @Override
            public void onResult(String data, String error) {
                if (error != null) {
                    logger.error(String.format("rmsg singup err: %s", error));
                    return;
                }
                if (!rmsgManager.isFromSelf(msg)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new InfoManager(ZennotiaApplication.this).insertFromJson(msg);
                            // The broadcast goes out after the insert, so listeners that reread
                            // unread state see the new message.
                            Intent saveActionIntent2 = new Intent("con.zennotia.mobile.action.UNREADBROADCAST");
                            ZennotiaApplication.this.sendBroadcast(saveActionIntent2);
                            // the launcher badge and the screens showing unread counts recount
                            new InfoManager(ZennotiaApplication.this).sendBadgeBroadcasts();
                        }
                    }).start();
                }
            }
        });
    }

    public void registerRmsg() {
        this.registerRmsgSession(false);
    }

    /**
     * With checkExpired true, stored rmsg info is deleted before logging in; registerRmsg passes
     * false. With no stored member, the login is sent with an empty user id.
     */
    public void registerRmsgSession(boolean checkExpired) {
        if (checkExpired) {
            RmsgManager rmsgManager = new RmsgManager(this);
            rmsgManager.deleteInfo();
        }
        String userId = "";
        Member member = new MemberManager(this).getMember();
        if (member != null) {
            userId = String.valueOf(member.getId());
        }
        RmsgService.sendLogin(this, userId);
    }

//Application
    @Override
    public void onTerminate() {
        // Undoes onCreate's registrations and closes the database last. Android calls onTerminate
        // only in emulated process environments, not on production devices, so this cleanup does
        // not run there.
        logger.info("onTerminate callback");
        super.onTerminate();
        unregisterActivityTracker();
        stopRmsgService();
        unregisterConnErrReceiver();
        unregisterBadgeReceiver();
        closeDatabase();
    }


    //life cycle callback
    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        /**
         * Holds each created, not yet destroyed activity in creation order: it is pushed in
         * onActivityCreated and removed in onActivityDestroyed.
         */
        public final Stack<Activity> activityStack;

        public ActivityTracker() {
            activityStack = new Stack();
        }


        public boolean isMainPageOnTop() {
            if (activityStack == null || activityStack.isEmpty()) {
                return false;
            }
            Activity activity = activityStack.get(0);
            return activity instanceof MainPageActivity;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            activityStack.push(activity);
            logger.info(String.format("onActivityCreated: Activity added to stack. Stack size: %s, %s", activityStack.size(), activity.getClass()));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            logger.info(String.format("onActivityStarted: %s", activity.getClass()));
            if (!ZennotiaApplication.this.hasNetwork()) {
                return;
            }
            // A network is required, and nothing runs while AppBaseActivity.isActive() is true.
            // The hooks then run in this order, and each one decides from the activity's type
            // whether it applies.
            if (AppBaseActivity.isActive()) {
                return;
            }
            signUpRmsg(activity);
            handleStartup(activity);
            handleLaunchIntent(activity);
            checkMainPageMessages(activity);
            updateCityLocation(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            logger.info(String.format("onActivityResumed: %s", activity.getClass()));
            if (!ZennotiaApplication.this.hasNetwork()) {
                return;
            }
            // Runs the rmsg login check for a resumed chat or main screen, only when a network is
            // present.
            onActivityForeground(activity, true);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            logger.info(String.format("onActivityPaused: %s", activity.getClass()));
            // The badge is recounted on every pause, before the network check, so it updates even
            // when offline.
            updateBadgeCount(activity);
            if (!ZennotiaApplication.this.hasNetwork()) {
                return;
            }
            onActivityForeground(activity, false);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            logger.info(String.format("onActivityStopped: %s", activity.getClass()));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Stack.remove(Object) matches with equals, which Activity inherits from Object, so
            // the exact instance pushed in onActivityCreated is the one removed.
            activityStack.remove(activity);
            logger.info(String.format("onActivityDestroyed: Activity removed from stack. Stack size: %s, %s", activityStack.size(), activity.getClass()));
        }
    }
}
