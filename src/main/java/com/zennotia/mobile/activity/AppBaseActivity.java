package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewTreeLifecycleOwner;

import app.browser.ViewUtils;
import app.database.DatabaseHelper;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.application.AnalyticsEvents;
import com.zennotia.mobile.application.ZennotiaApplication;
import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.ItemSearchResult;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.NcItem;
import com.zennotia.mobile.manager.AppDataManager;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.service.RmsgService;
import com.zennotia.mobile.ui.ToolbarController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the app's screens: progress and messages, the member's login state, web pages, app links,
 * analytics, location and permissions, the chain of pages the screen was opened from, and the
 * actions of the home and menu buttons. The page work itself is done by the screen's
 * ActivityAdapter (see AdapterBaseActivity, which hands the same calls to its own adapter).
 */
public abstract class AppBaseActivity extends AppCompatActivity implements ApiRequest.ApiRequestCallback, ContextProvider {

    public static final Logger LOG = LoggerFactory.getLogger(AppBaseActivity.class);

    /**
     * Intent extra holding the chain of pages below the started screen (ArrayList of
     * IActivityInfoProvider.ActivityPageInfo, the opener last).
     */
    public static final String EXTRA_PAGE_INFOS = "activityPageInfos";

    public static final String ACTION_VIEW_STATE = "com.zennotia.mobile.service.brdcst.viewstate";

    /**
     * Minimum time between two accepted screen launches, see setLoading.
     */
    public static final long LAUNCH_INTERVAL_MS = 800L;

    /**
     * True while the service notice blocks the app (StartActivity.checkNotice).
     */
    private static volatile boolean noticeActive;

    public ActivityAdapter activityAdapter = new ActivityAdapter(this);

    public long lastLaunchTime;
    public TipOverlay tipOverlay;
    public LocationDealer locationDealer;
    public BroadcastReceiver viewStateReceiver;
    public BroadcastReceiver rmsgReceiver;

    /**
     * The service notice blocks the app.
     */
    public static boolean isActive() {
        return noticeActive;
    }

    public static void setLocationActive(Boolean active) {
        noticeActive = active != null && active;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Context getContext2() {
        return this;
    }

    public AppBaseActivity getSelf() {
        return this;
    }

    /*
     * Life cycle and transitions
     */

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        activityAdapter.onAttachBaseContext(newBase);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initPageFeatures();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initPageFeatures();
    }

    /**
     * After the content view: the views' lifecycle owner, the last location for the API, the toolbar style and a focusable
     * root (so no field grabs the keyboard).
     */
    public void initPageFeatures() {
        // Views look up the screen's lifecycle (ViewTreeLifecycleOwner), which this appcompat
        // version does not set on the window.
        ViewTreeLifecycleOwner.set(getWindow().getDecorView(), this);
        initLocation();
        try {
            ToolbarController tb = new ToolbarController(getSelf());
            tb.expandPanel();
            // The item detail screens are opaque when opened with a UI type and transparent
            // otherwise.
            if (this instanceof SellItemDetailActivity3) {
                if (ItemDetailActivity.hasUiTypeExtra(getIntent())) {
                    tb.makeOpaque();
                } else {
                    tb.makeTransparent();
                }
            }
            ViewUtils.makeRootFocusable(this);
        } catch (Exception e) {
            LOG.warn(e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerViewStateReceiver();
        registerRmsgReceiver();
    }

    @Override
    public void onPause() {
        unregisterViewStateReceiver();
        if (rmsgReceiver != null) {
            unregisterReceiver(rmsgReceiver);
            rmsgReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        dismissProgress();
        if (locationDealer != null) {
            locationDealer.stop();
        }
        super.onDestroy();
    }

    public void registerViewStateReceiver() {
        if (viewStateReceiver != null) {
            return;
        }
        viewStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onIntentReceived(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_VIEW_STATE);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(viewStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(viewStateReceiver, filter);
        }
    }

    /**
     * A realtime message the service received (its broadcast, act messageArrived) goes to
     * onEvent(id, payload) while the screen is in front.
     */
    public void registerRmsgReceiver() {
        if (rmsgReceiver != null) {
            return;
        }
        rmsgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("messageArrived".equals(intent.getStringExtra("act"))) {
                    onEvent(intent.getStringExtra("id"), intent.getStringExtra("msg"));
                }
            }
        };
        IntentFilter filter = new IntentFilter(RmsgService.BROADCAST_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(rmsgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(rmsgReceiver, filter);
        }
    }

    public void unregisterViewStateReceiver() {
        if (viewStateReceiver == null) {
            return;
        }
        try {
            unregisterReceiver(viewStateReceiver);
        } catch (IllegalArgumentException e) {
            LOG.warn(e.getMessage());
        }
        viewStateReceiver = null;
    }

    /**
     * A push changed what the screen shows (the view-state broadcast); screens that show such
     * state override this.
     */
    public void onIntentReceived(Intent intent) {
        LOG.trace("view state changed: {}", intent);
    }

    /**
     * The camera and media permissions (asked by dismissOverlay) were answered, granted (true) or
     * not; screens that pick images override this to go on picking.
     */
    public void onShowChanged(boolean granted) {
        LOG.trace("{} media permissions granted: {}", getClass().getSimpleName(), granted);
    }

    /**
     * The progress dialog was shown (true) or closed (false); screens override this to react.
     */
    public void onLoadingChanged(boolean loading) {
        LOG.trace("loading: {}", loading);
    }

    /**
     * A request failed with message; screens override this to react.
     */
    public void onErrorMessage(String message) {
        LOG.debug("error message: {}", message);
    }

    /**
     * A realtime message arrived (its id and JSON payload); the chat screen overrides this.
     */
    public void onEvent(String id, String payload) {
        LOG.trace("realtime message {}: {}", id, payload);
    }

    /**
     * The location permission was answered (true for granted); screens override this to react.
     */
    public void updateLocation(boolean successful) {
        LOG.debug("location permission granted: {}", successful);
    }

    /**
     * The camera and media permissions (asked by dismissOverlay) were answered; screens that pick
     * images override this.
     */
    public void onMediaPermissionResult(boolean granted) {
        LOG.debug("media permissions granted: {}", granted);
    }

    /**
     * Debug trace of a screen's data event.
     */
    public void onEventHandled(String tag, Map<String, Object> data) {
        LOG.debug("{}: {}", tag, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        activityAdapter.dispatchNavigation(intent);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        activityAdapter.afterStartActivity();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        activityAdapter.afterStartActivity();
    }

    /**
     * exit true leaves this screen the way finish does (see ActivityAdapter.afterLeave).
     */
    public void startActivityMaybe(Intent intent, boolean exit) {
        super.startActivity(intent);
        if (exit) {
            activityAdapter.afterLeave(exit);
        } else {
            activityAdapter.afterStartActivityMaybe();
        }
    }

    @Override
    public void finish() {
        super.finish();
        activityAdapter.afterLeave(false);
    }

    /**
     * Closes the screen; autojob also plays the closing transition.
     */
    public void finishActivity(boolean autojob) {
        super.finish();
        if (autojob) {
            activityAdapter.afterLeave(false);
        }
    }

    @Override
    public void onBackPressed() {
        clearCache();
    }

    /**
     * The back step of the screen (the back key and the toolbar's back button).
     */
    public void clearCache() {
        activityAdapter.clearCache();
    }

    /**
     * The default back step: the fragments' back stack, then closing the screen.
     */
    public void resetPaging() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activityAdapter.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        activityAdapter.onWindowFocusChanged(hasFocus);
    }

    /**
     * The window's insets; MainPageActivity hands them on to its menus.
     */
    public void onWindowInsetsApplied(WindowInsets insets) {
        LOG.trace("insets: {}", insets);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        activityAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The answer to a permission request: a location answer reaches updateLocation and a waiting
     * LocationDealer.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ActivityAdapter.MEDIA_PERMISSION_REQUEST) {
            onMediaPermissionResult(hasPermissions(grantResults));
            onShowChanged(hasPermissions(grantResults));
        }
        if (requestCode == ActivityAdapter.LOCATION_PERMISSION_REQUEST) {
            boolean granted = hasPermissions(grantResults);
            updateLocation(granted);
            if (locationDealer != null) {
                if (granted) {
                    locationDealer.start();
                } else {
                    locationDealer.fail();
                }
            }
        }
    }

    /*
     * Answers of requests sent with this screen as the callback
     */

    @Override
    public void onRequestSuccess(ApiResponse response) {
        dismissProgress();
    }

    @Override
    public void onRequestFailed(ApiResponse response) {
        dismissProgress();
        String message = response != null && StringUtils.isNotEmpty(response.getMessage())
                ? response.getMessage() : getString(R.string.msg_network_error);
        onErrorMessage(message);
        showToast(message);
    }

    /*
     * Progress and messages
     */

    /**
     * Shows the progress dialog with its default text.
     */
    public void showProgress() {
        activityAdapter.showProgress();
    }

    /**
     * Shows the progress dialog with a text.
     */
    public void showProgress(String salesName) {
        activityAdapter.showProgress(salesName);
    }

    /**
     * Closes the progress dialog (callers run it in finally blocks after a request).
     */
    public void dismissProgress() {
        activityAdapter.dismissProgress();
    }

    /**
     * A short message (toast).
     */
    public void showToast(String str) {
        activityAdapter.showToast(str);
    }

    /**
     * A message with one action button (for example "查看" after a subscription).
     */
    public void showOverlayWithAction(String message, String action, final View.OnClickListener listener) {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = ViewUtils.createMessageDialog(this, message)
                .setNegativeButton("關閉", null)
                .setPositiveButton(action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onClick(null);
                        }
                    }
                }).create();
        ViewUtils.showDialog(this, dialog);
        dialog.show();
    }

    /**
     * A message dialog with an OK button.
     */
    public void showSimpleMessage(String message) {
        if (isFinishing() || StringUtils.isEmpty(message)) {
            return;
        }
        AlertDialog dialog = ViewUtils.createMessageDialog(this, message).setPositiveButton("確定", null).create();
        ViewUtils.showDialog(this, dialog);
        dialog.show();
    }

    /**
     * A message on the tip overlay, over a bottom sheet when one is attached.
     */
    public void showSimpleOverlay(String message) {
        getTipOverlay().showMessage(message);
    }

    /**
     * The data could not be read: the data error message.
     */
    public void showErrorToast() {
        showToast(getString(R.string.txt_data_error));
    }

    /**
     * A request failed: the network error message, to try again.
     */
    public void showRetryError() {
        showToast(getString(R.string.msg_network_error));
    }

    /**
     * A request the screen cannot do without failed: the error, then the screen closes.
     */
    public void showExitDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = ViewUtils.createMessageDialog(this, getString(R.string.msg_network_error))
                .setCancelable(false)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                }).create();
        ViewUtils.showDialog(this, dialog);
        dialog.show();
    }

    /**
     * Phone numbers to call: one is dialled at once, several are offered in a list.
     */
    public void showListMessage(final List<String> numbers) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            dial(numbers.get(0));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("撥打電話")
                .setItems(numbers.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dial(numbers.get(which));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void dial(String number) {
        if (StringUtils.isBlank(number)) {
            return;
        }
        String tel = number.replace("#", ",").replaceAll("[^0-9+,*]", "");
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
    }

    /**
     * The share sheet with text.
     */
    public void openShareSheet(String text) {
        activityAdapter.openShareSheet(text);
    }

    public TipOverlay getTipOverlay() {
        if (tipOverlay == null) {
            tipOverlay = new TipOverlay();
        }
        return tipOverlay;
    }

    /**
     * Short tips shown over the screen, or over the window of a bottom sheet while one is attached.
     */
    public class TipOverlay {
        public Window window;
        public TextView tipView;
        public final Handler handler = new Handler(Looper.getMainLooper());

        public void attach(Window window) {
            this.window = window;
        }

        /**
         * A tip shown over the detached window goes with it; one shown over the screen stays.
         */
        public void detach() {
            if (window != null && tipView != null && tipView.getParent() == window.getDecorView()) {
                removeTip();
            }
            this.window = null;
        }

        /**
         * Drops a window that is no longer shown.
         */
        public void detachIfGone() {
            if (window != null && window.getDecorView().getWindowToken() == null) {
                detach();
            }
        }

        public void showMessage(String message) {
            if (StringUtils.isEmpty(message) || isFinishing()) {
                return;
            }
            removeTip();
            // a sheet closed just before (its window gone) leaves the tip to the screen
            detachIfGone();
            Window target = window != null ? window : getWindow();
            ViewGroup decor = (ViewGroup) target.getDecorView();
            TextView tip = new TextView(AppBaseActivity.this);
            tip.setText(message);
            tip.setTextColor(Color.WHITE);
            tip.setBackgroundColor(Color.parseColor("#CC333333"));
            int pad = dpToPx(12F);
            tip.setPadding(pad, pad, pad, pad);
            tip.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            decor.addView(tip, lp);
            tipView = tip;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeTip();
                }
            }, 2500L);
        }

        public void removeTip() {
            handler.removeCallbacksAndMessages(null);
            if (tipView != null && tipView.getParent() instanceof ViewGroup) {
                ((ViewGroup) tipView.getParent()).removeView(tipView);
            }
            tipView = null;
        }
    }

    /*
     * Taps
     */

    /**
     * True for a tap that comes too soon after the previous one; callers then ignore it.
     */
    public boolean isRepeatTap() {
        return activityAdapter.isRepeatTap();
    }

    /**
     * A screen launch (lock true): false while the previous launch is younger than
     * LAUNCH_INTERVAL_MS, so a double tap opens one screen. lock false releases it.
     */
    public boolean lockLaunch(boolean lock) {
        long now = System.currentTimeMillis();
        if (!lock) {
            lastLaunchTime = 0L;
            return true;
        }
        if (now - lastLaunchTime < LAUNCH_INTERVAL_MS) {
            return false;
        }
        lastLaunchTime = now;
        return true;
    }

    /*
     * Member and login
     */

    public Member getCurrentMember() {
        return activityAdapter.getCurrentMember();
    }

    /**
     * A member is signed in.
     */
    public boolean isSignedIn() {
        return activityAdapter.isSignedIn();
    }

    /**
     * The main page is not below this screen (it was opened from outside the app), so leaving it
     * must go to the main page.
     */
    public boolean isNotLoggedIn() {
        return !(getApplication() instanceof ZennotiaApplication)
                || !((ZennotiaApplication) getApplication()).isChatPageOnTop();
    }

    /**
     * The login screen when a member who upgraded on the web waits to be signed in again, else
     * null. referer is the web page to return to.
     */
    public Intent createLoginIntent(String referer) {
        Member waiting = new MemberManager(this).createWaitLoginStore().load();
        if (waiting == null) {
            return null;
        }
        Intent intent = new Intent(this, MemLoginActivity.class);
        intent.putExtra("waitLogin", true);
        if (StringUtils.isNotEmpty(referer)) {
            intent.putExtra("referer", referer);
        }
        return intent;
    }

    /**
     * Asks to sign in: title and message (a default when null), then the login screen.
     */
    public void askLogin(String title, String message) {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = ViewUtils.createTitledMessageDialog(this,
                StringUtils.isEmpty(title) ? "請先登入" : title,
                StringUtils.isEmpty(message) ? "登入會員後即可使用此功能" : message)
                .setNegativeButton("取消", null)
                .setPositiveButton("登入", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        startActivity(new Intent(AppBaseActivity.this, MemLoginActivity.class));
                    }
                }).create();
        ViewUtils.showDialog(this, dialog);
        dialog.show();
    }

    /**
     * The request carries a login token: signs that member in, else asks to sign in with title and
     * message.
     */
    public void logEvent(String title, String message, Map params) {
        if (activityAdapter.isValidRequest(params)) {
            activityAdapter.loginWithRequest(params, AppFunc.favls);
            return;
        }
        askLogin(title, message);
    }

    /**
     * An app link with a login token for an item: signs in, then opens it.
     */
    public void trackWithFunc(Map params, AppFunc func) {
        activityAdapter.loginWithRequest(params, func);
    }

    /**
     * A home link with a login token: signs the member in.
     */
    public void trackMap(Map params) {
        activityAdapter.loginWithRequest(params, null);
    }

    /**
     * The member's SMS verification page; its result comes back with requestCode.
     */
    public void openSmsVerify(Long memberId, String smsVerifyUrl, int requestCode) {
        LOG.debug("sms verification of member {}", memberId);
        if (StringUtils.isEmpty(smsVerifyUrl)) {
            return;
        }
        Intent intent = new Intent(this, MemSignupActivity.class);
        intent.putExtra("loc", activityAdapter.buildAutoLoginUrl(smsVerifyUrl, null));
        intent.putExtra(MemSignupActivity.EXTRA_ACTION_SMS, true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Reloads the signed-in member from the server; showProgress shows the progress dialog
     * meanwhile. The other screens hear of it through the login broadcast.
     */
    public void refreshMember(boolean showProgress) {
        if (showProgress) {
            showProgress();
        }
        final MemberManager mm = new MemberManager(this);
        mm.loginWithSavedData(new MemberManager.LoginCallback() {
            @Override
            public void onResult(Member member, String error) {
                try {
                    if (member != null) {
                        mm.updateMember(member);
                        new LocalMessageManager(AppBaseActivity.this).sendLoginBroadcast();
                    } else if (StringUtils.isNotEmpty(error)) {
                        showToast(error);
                    }
                } finally {
                    dismissProgress();
                }
            }
        });
    }

    /**
     * The member upgrade page (generic member to publishing member).
     */
    public void openMemberUpgrade() {
        activityAdapter.openWebView(activityAdapter.buildAutoLoginUrl(getUrl("member_upgrade", null), null), null, true);
    }

    /**
     * Logout (More tab and right menu): asks, signs out on the server, clears the member's local
     * data and returns to the home tab.
     */
    public void clearAllItems() {
        if (getCurrentMember() == null) {
            return;
        }
        AlertDialog dialog = ViewUtils.createMessageDialog(this, "確定要登出嗎？")
                .setNegativeButton("取消", null)
                .setPositiveButton("登出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showProgress();
                        new MemberManager(AppBaseActivity.this).logout(new MemberManager.LogoutCallback() {
                            @Override
                            public void onResult(String error) {
                                dismissProgress();
                                clearAll();
                            }
                        });
                    }
                }).create();
        ViewUtils.showDialog(this, dialog);
        dialog.show();
    }

    /**
     * The member is gone (logged out, account deleted or refused): local member data is cleared
     * and the main page starts over.
     */
    public void clearAll() {
        new MemberManager(this).clearLocalData();
        new LocalMessageManager(this).sendLoginBroadcast();
        Intent intent = new Intent(this, MainPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (!(this instanceof MainPageActivity)) {
            finish();
        }
    }

    /*
     * Web pages and links
     */

    /**
     * The URL of a named web page with query parameters.
     */
    public String getUrl(String act, Map<String, String> ext) {
        return activityAdapter.getUrl(act, ext);
    }

    /**
     * url with the signed-in member added, so the page opens signed in.
     */
    public String getUrlWithParams(String url, Map<String, String> params) {
        return activityAdapter.buildAutoLoginUrl(url, params);
    }

    /**
     * The URL a key names: the app config's value, else the web page of that name.
     */
    public String getCategoryName(String key) {
        AppDataManager.AppConfigValues config = new AppDataManager(this).getConfig();
        String value = config != null && config.values != null ? config.values.get(key) : null;
        return StringUtils.isNotEmpty(value) ? ActivityAdapter.resolveServerUrl(value) : getUrl(key, null);
    }

    public void openUrl(String url, String title, boolean autoFinish) {
        activityAdapter.openUrl(url, title, autoFinish);
    }

    /**
     * The web page named key (the guest's member menu, publishing service ...).
     */
    public void openExternalUrl(String key) {
        activityAdapter.openWebView(getUrl(key, null), null, true);
    }

    public void openWebPage(String url) {
        activityAdapter.openWebView(url, null, true);
    }

    /**
     * A web page by name (act) or by URL (loc); sameWebTitle takes the page's own title.
     */
    public void openUrlSimple(String act, String loc, boolean nav, boolean sameWebTitle) {
        Intent intent = new Intent(this, WvActivity.class);
        intent.putExtra("loc", StringUtils.isNotEmpty(loc) ? loc : getUrl(act, null));
        intent.putExtra("nav", nav);
        intent.putExtra("same_web_title", sameWebTitle);
        startActivity(intent);
    }

    public void openUrlWithTitle(String act, String loc, boolean nav, String title) {
        Intent intent = new Intent(this, WvActivity.class);
        intent.putExtra("loc", StringUtils.isNotEmpty(loc) ? loc : getUrl(act, null));
        intent.putExtra("nav", nav);
        intent.putExtra("tit", title);
        startActivity(intent);
    }

    /**
     * A web page by URL or server path; autoLogin opens it signed in.
     */
    public void saveSearch(String url, boolean autoLogin) {
        String target = ActivityAdapter.resolveServerUrl(url);
        if (autoLogin) {
            target = activityAdapter.buildAutoLoginUrl(target, null);
        }
        activityAdapter.openWebView(target, null, true);
    }

    /**
     * A redirect link's URL opens in the app's web view.
     */
    public void trackPageName(String url) {
        activityAdapter.openWebView(url, null, true);
    }

    /**
     * A search URL opens the search screen; false when url is none.
     */
    public boolean hasSearch(String url) {
        Intent intent = SellSearchActivity3.createIntent(this, url, null);
        if (intent == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    /**
     * Foreign links open in the system browser.
     */
    public void setKeyword(String query) {
        activityAdapter.setKeyword(query);
    }

    /**
     * The community's information page.
     */
    public void showCommunityInfo(String zipcode, String name) {
        Map<String, String> query = new HashMap<>();
        query.put("zipcode", zipcode);
        query.put("name", name);
        activityAdapter.openWebView(getUrl("community/info", query), name, true);
    }

    /**
     * A community's page (by its id or name), anchored at a section.
     */
    public void openCommunityDetail(String community, String anchor, IActivityInfoProvider provider) {
        Map<String, String> query = new HashMap<>();
        query.put("community", community);
        if (StringUtils.isNotEmpty(anchor)) {
            query.put("anchor", anchor);
        }
        Intent intent = new Intent(this, WvActivity.class);
        intent.putExtra("loc", getUrl("community/detail", query));
        startActivityWithInfo(intent, provider);
    }

    /**
     * What a protected (forwarded) phone number is.
     */
    public void explainProtectedPhone() {
        AlertDialog dialog = ViewUtils.createTitledMessageDialog(this, "隱私保護號碼",
                "此物件聯絡人使用隱私保護號碼，撥打後將轉接至聯絡人。")
                .setPositiveButton("確定", null).create();
        ViewUtils.showDialog(this, dialog);
        dialog.show();
    }

    /**
     * The agent's list for an overdue push ("overdue_onsale": in-stock list, "overdue_up":
     * listed-for-sale list), opened on its overdue tab when openOverdue.
     */
    public void openPubItemList(String overDueType, boolean openOverdue) {
        String act = "overdue_up".equals(overDueType) ? "itemForSale" : "itemInStock";
        createFilterAction(act, "S").setOpenOverdue(openOverdue).apply();
    }

    /**
     * The agent's list of one kind (act: itemForSale, itemInStock, itemOff, itemReturn) for an
     * item type.
     */
    public ActivityAdapter.ListSwitcher createFilterAction(String act, String objind) {
        return new ActivityAdapter.ListSwitcher(this, PubItemListActivity.PublListType.fromActAndObjind(act, objind));
    }

    /**
     * A listing was saved: its publish (payment) page opens signed in (Post2Activity6), which on
     * closing opens the list the listing is in.
     */
    public void applyFilter(String objind, String ehid, int requestCode, boolean hasHid) {
        LOG.debug("listing saved, request {}", requestCode);
        Map<String, String> query = new HashMap<>();
        query.put("ehid", ehid);
        query.put("objind", objind);
        Intent intent = new Intent(this, Post2Activity6.class);
        intent.putExtra("loc", getUrlWithParams(getUrl("pay/deduct_confirm", query), null));
        intent.putExtra("obj", objind);
        intent.putExtra("ehid", ehid);
        intent.putExtra("isEdit", hasHid);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The subscription notifications are read (the subscription screens are open).
     */
    public void pauseTracking() {
        new InfoManager(this).cancelSearchNotifications();
    }

    /**
     * Map search, from the favourites' map button.
     */
    public void openMap() {
        startActivity(ItemMapSearchActivity.newDefaultIntent(this, true));
    }

    public void setCallback(RmsgManager.ConnectCallback callback) {
        activityAdapter.setCallback(callback);
    }

    /*
     * Home and menu buttons
     */

    /**
     * 預約客戶 / 我的預約: the reservation customers.
     */
    public void clearPending() {
        Intent intent = new Intent(this, ItemAdvPushActivity.class);
        intent.putExtra("funcK", "adv_cus");
        startActivity(intent);
    }

    /**
     * 回電解說 messages: the call-back customers.
     */
    public void clearResult() {
        Intent intent = new Intent(this, ItemAdvPushActivity.class);
        intent.putExtra("funcK", "adv_cus_call");
        startActivity(intent);
    }

    /**
     * 成效追蹤: the effect reports.
     */
    public void dismissAll() {
        Intent intent = new Intent(this, ItemEffectActivity.class);
        intent.putExtra("objind", "S");
        startActivity(intent);
    }

    /**
     * 戰情分析: the market analysis, through its introduction until that was shown.
     */
    public void clearMessage() {
        boolean intro = new MemberManager(this).shouldShowIntro();
        Intent intent = new Intent(this, intro ? SellMktAnalyzeIntroActivity.class : SellMktAnalyzeActivity.class);
        intent.putExtra("from", "mainpage");
        intent.putExtra("gaCode", AnalyticsEvents.mainpageSellmarketAnalyze);
        startActivity(intent);
    }

    /**
     * 實價登錄: the real price register page.
     */
    public void resetSearch() {
        startWebScreen(RealpriceActivity.class, "realprice");
    }

    /**
     * 房產獵人: the property hunter page.
     */
    public void clearSearchParams() {
        startWebScreen(WvActivity.class, "house_hunter");
    }

    /**
     * 客戶經營 (home grid and right menu): the customer management page.
     */
    public void clearSearchSession() {
        startWebScreen(WvActivity.class, "customer_manage");
    }

    /**
     * 報價單: the quotations.
     */
    public void refreshDisplay() {
        startWebScreen(QuotActivity.class, "quotation");
    }

    /**
     * 購買售屋方案.
     */
    public void reloadData() {
        startWebScreen(PtAdCentSellActivity.class, "buy_sell_plan");
    }

    /**
     * 購買租屋方案.
     */
    public void resetListing() {
        startWebScreen(PtAdCentRentActivity.class, "buy_rent_plan");
    }

    /**
     * A web screen class showing the named page, signed in.
     */
    public void startWebScreen(Class<? extends WvActivity> screen, String page) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("loc", activityAdapter.buildAutoLoginUrl(getUrl(page, null), null));
        startActivity(intent);
    }

    /**
     * The screen's fragments are rebuilt with fresh data.
     */
    public void refreshPage() {
        recreate();
    }

    /**
     * The home banner: MemberManager's ad.index answer goes to callback.
     */
    public void setPermissionCallback(MemberManager.AdCallback callback) {
        new MemberManager(this).fetchAdIndex(callback);
    }

    /**
     * The unread counts behind the badges.
     */
    public InfoManager.BadgeCounts getBadgeCounts() {
        return new InfoManager(this).getBadgeCounts();
    }

    /*
     * Analytics
     */

    public ActivityAdapter.TrackEvent createEventBuilder(String eventName) {
        return new ActivityAdapter.TrackEvent(this, eventName);
    }

    public void dispatchTracker(ActivityAdapter.TrackEvent event) {
        ActivityAdapter.sendTrackEvent(this, event);
        if (event != null) {
            LOG.trace("tracked {}: {}", event.name, event.params.getString("action"));
        }
    }

    public Map<String, String> getMemberTrackingParams() {
        return activityAdapter.getMemberTrackingParams();
    }

    /**
     * An analytics event by name.
     */
    public void setSearchKey(String keyword) {
        activityAdapter.setSearchKey(keyword);
    }

    public void setPreference(String key, String value) {
        activityAdapter.setPreference(key, value);
    }

    /**
     * A screen (the fragment or activity class) was shown.
     */
    public void startActivityClass(Class<?> screen) {
        dispatchTracker(createEventBuilder("screen_view").putString("screen_name", screen.getSimpleName())
                .putAll(getMemberTrackingParams()));
    }

    /**
     * A search keyword typed on a tab.
     */
    public void setSearchKeyword(String keyword) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.sellSearchKeywords).putString("keyword", keyword));
    }

    /**
     * A new-case item's info was opened.
     */
    public void trackNcItemInfo(String status) {
        dispatchTracker(createEventBuilder("nc_item_info").putString("label", status));
    }

    /**
     * Items shown in a list, one page.
     */
    public void trackItemList(int page, int pageSize, List<Item> items, String listKey) {
        if (items == null || items.isEmpty()) {
            return;
        }
        StringBuilder hids = new StringBuilder();
        for (Item item : items) {
            if (item != null && item.getHid() != null) {
                hids.append(hids.length() == 0 ? "" : ",").append(item.getHid());
            }
        }
        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaItemList)
                .putString("item_list_name", listKey)
                .putString("page", String.valueOf(page))
                .putString("page_size", String.valueOf(pageSize))
                .putString("items", hids.toString()));
    }

    public void trackItemListDefault(List<Item> items, String listKey) {
        trackItemList(1, items == null ? 0 : items.size(), items, listKey);
    }

    /**
     * An item of a list was opened.
     */
    public void trackItemView(Item item, String listKey, int position, int pageSize) {
        if (item == null) {
            return;
        }
        dispatchTracker(createEventBuilder("select_item")
                .putString("item_list_name", listKey)
                .putString("item_id", String.valueOf(item.getHid()))
                .putString("index", String.valueOf(position))
                .putString("page_size", String.valueOf(pageSize)));
    }

    /**
     * An item's detail was viewed, from fromType on page action.
     */
    public void trackItemView(Item item, String fromType, String action) {
        if (item == null) {
            return;
        }
        dispatchTracker(createEventBuilder("view_item")
                .putString("item_id", String.valueOf(item.getHid()))
                .putString("from_type", fromType)
                .putString("page", action)
                .putAll(getMemberTrackingParams()));
    }

    /**
     * A search's result data layer.
     */
    public void trackSiteSearch(String eventName, HashMap<String, Object> dataLayer) {
        dispatchTracker(createEventBuilder(eventName).putAll(dataLayer));
    }

    /**
     * A filter search: the hids found, the city and the areas.
     */
    public void trackFilterSearch(List<String> hids, String city, List<String> areas) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaInnerSearch)
                .putString("items", hids == null ? null : StringUtils.join(hids, ","))
                .putString("city", city)
                .putString("areas", areas == null ? null : StringUtils.join(areas, ",")));
    }

    /**
     * A guest tapped an item's favourite in a list: the tap is counted and the login is asked for.
     */
    public void trackEventObject(String category, String action, String objind, String id, String condition, Item item) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaCallToAction)
                .setLabels(category, action, objind, id)
                .putString("condition", condition));
        askLogin(null, null);
    }

    /**
     * A guest tapped a community's favourite in a list: the tap is counted and the login is asked
     * for.
     */
    public void trackCommunity(String category, String action, String objind, String id, String condition,
            ItemSearchResult.Community community) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.zennotiaCommunityTraceClick)
                .setLabels(category, action, objind, id)
                .putString("condition", condition));
        askLogin(null, null);
    }

    /**
     * A lead for an item: its contact was asked.
     */
    public void trackLead(String ehid, String name, String city, String area, Long price) {
        dispatchTracker(createEventBuilder("generate_lead")
                .putString("item_id", ehid)
                .putString("item_name", name)
                .putString("city", city)
                .putString("area", area)
                .putString("price", price == null ? null : String.valueOf(price)));
    }

    /**
     * A map or navigation was opened from an item.
     */
    public void trackItemMapOpen(String label, String objind) {
        dispatchTracker(createEventBuilder(AnalyticsEvents.sellItemMap).setLabels(objind, "地圖", label, null));
    }

    public PageTracker createPageTracker() {
        return new PageTracker();
    }

    /**
     * Analytics of the map search flow of this screen; mode tells whether the list offered the map.
     */
    public class PageTracker {
        public String mode;

        public PageTracker setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public PageTracker setDefaultMode(String mode) {
            if (this.mode == null) {
                this.mode = mode;
            }
            return send("page_open", null);
        }

        /**
         * The map search was opened.
         */
        public PageTracker update() {
            return send("map_open", null);
        }

        public PageTracker track() {
            return send("map_open", null);
        }

        /**
         * An item (or a marker, for null) was selected.
         */
        public PageTracker track(Item item) {
            return send("item_select", item);
        }

        public PageTracker trackFavorite(Item item) {
            return send("item_favorite", item);
        }

        public PageTracker send(String action, Item item) {
            ActivityAdapter.TrackEvent event = createEventBuilder(AnalyticsEvents.zennotiaMapHouseHunting)
                    .setLabels(AppBaseActivity.this.getClass().getSimpleName(), action, mode, null);
            if (item != null) {
                event.putString("item_id", String.valueOf(item.getHid()));
            }
            dispatchTracker(event);
            return this;
        }
    }

    /*
     * Page chain
     */

    /**
     * The pages below this screen, the one that opened it last.
     */
    public ArrayList<IActivityInfoProvider.ActivityPageInfo> getPageInfos() {
        ArrayList<IActivityInfoProvider.ActivityPageInfo> list = new ArrayList<>();
        Serializable extra = getIntent() == null ? null : getIntent().getSerializableExtra(EXTRA_PAGE_INFOS);
        if (extra instanceof List) {
            for (Object o : (List) extra) {
                if (o instanceof IActivityInfoProvider.ActivityPageInfo) {
                    list.add((IActivityInfoProvider.ActivityPageInfo) o);
                }
            }
        }
        return list;
    }

    /**
     * The page that opened this screen, or null.
     */
    public IActivityInfoProvider.ActivityPageInfo getPageInfo() {
        List<IActivityInfoProvider.ActivityPageInfo> list = getPageInfos();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * The nearest page of that kind below this screen, or null.
     */
    public IActivityInfoProvider.ActivityPageInfo findPageInfo(IActivityInfoProvider.ActivityPageInfo.ActivityName name) {
        List<IActivityInfoProvider.ActivityPageInfo> list = getPageInfos();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).activityName == name) {
                return list.get(i);
            }
        }
        return null;
    }

    public boolean containsPageInfo(IActivityInfoProvider.ActivityPageInfo info) {
        return info != null && getPageInfos().contains(info);
    }

    /**
     * Starts intent with this screen's chain plus the provider's page (replace: the provider's
     * page takes the place of the last one, when it describes the same page again).
     */
    public void startActivityImpl(Intent intent, IActivityInfoProvider provider, boolean replace) {
        putPageInfos(intent, provider, replace);
        startActivity(intent);
    }

    public void startActivityWithInfo(Intent intent, IActivityInfoProvider provider) {
        startActivityImpl(intent, provider, false);
    }

    public void startActivityForResultWithInfo(Intent intent, int requestCode, IActivityInfoProvider provider) {
        startActivityForResultFull(intent, requestCode, provider, false);
    }

    public void startActivityForResultFull(Intent intent, int requestCode, IActivityInfoProvider provider, boolean replace) {
        putPageInfos(intent, provider, replace);
        startActivityForResult(intent, requestCode);
    }

    public void putPageInfos(Intent intent, IActivityInfoProvider provider, boolean replace) {
        ArrayList<IActivityInfoProvider.ActivityPageInfo> list = getPageInfos();
        IActivityInfoProvider.ActivityPageInfo info = provider == null ? null : provider.getActivityPageInfo();
        if (info != null) {
            if (replace && !list.isEmpty()) {
                list.set(list.size() - 1, info);
            } else {
                list.add(info);
            }
        }
        intent.putExtra(EXTRA_PAGE_INFOS, list);
    }

    /*
     * Device
     */

    public int dpToPx(float dp) {
        return activityAdapter.dpToPx(dp);
    }

    /**
     * A new view id.
     */
    public int newViewId() {
        return View.generateViewId();
    }

    public int getAdapterCount() {
        return activityAdapter.getAdapterCount();
    }

    /**
     * The app's version name.
     */
    public String getVersionName() {
        return activityAdapter.getVersionName();
    }

    public DatabaseHelper getSharedHelper() {
        return ZennotiaApplication.getDatabase();
    }

    /**
     * The screen has a display cutout (notch).
     */
    public boolean isUseLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || getWindow() == null) {
            return false;
        }
        WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * A debuggable (test) build.
     */
    public boolean isDebugBuild() {
        return activityAdapter.isDebugBuild();
    }

    /**
     * The device has a network connection.
     */
    public boolean isNetworkAvailable() {
        return activityAdapter.isNetworkAvailable();
    }

    /**
     * The progress dialog is showing.
     */
    public boolean isBusy() {
        return activityAdapter.progressDialog != null && activityAdapter.progressDialog.isShowing();
    }

    /**
     * The member changed (signed in, upgraded or out): the main page starts over with the new
     * state; reload also rebuilds it when it is this screen.
     */
    public void dismissDialog(boolean reload) {
        if (this instanceof MainPageActivity) {
            MainPageActivity.setResumePending((MainPageActivity) this, false);
            if (reload) {
                recreate();
            }
            return;
        }
        Intent intent = new Intent(this, MainPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("reload", reload);
        startActivity(intent);
    }

    /**
     * Several listings (or new-case items) to share: their names and links, one a line.
     */
    public void shareItems(List<Item> items, ActivityAdapter.ShareFrom from) {
        StringBuilder sb = new StringBuilder();
        for (Item item : items) {
            Map<String, String> query = new HashMap<>();
            query.put("ehid", item.geteHid());
            sb.append(sb.length() == 0 ? "" : "\n").append(item.getHname()).append(' ')
                    .append(getUrl("R".equals(item.getObjind()) ? "rent_item/info" : "sell_item/info", query));
        }
        activityAdapter.shareText(sb.toString(), from);
    }

    public void shareNcItems(List<NcItem> items, ActivityAdapter.ShareFrom from) {
        StringBuilder sb = new StringBuilder();
        for (NcItem item : items) {
            Map<String, String> query = new HashMap<>();
            query.put("id", item.getId());
            sb.append(sb.length() == 0 ? "" : "\n").append(item.getHname()).append(' ').append(getUrl("nc_item", query));
        }
        activityAdapter.shareText(sb.toString(), from);
    }

    public boolean isDeepLinkEnabled() {
        return activityAdapter.isDeepLinkEnabled();
    }

    public String convertCategory(String str) {
        return ActivityAdapter.convertCategory(str);
    }

    public Long parseItemId(String itemId) {
        return ActivityAdapter.parseItemId(itemId);
    }

    /**
     * The network failed: the network error message.
     */
    public void cancelRequests() {
        activityAdapter.cancelRequests();
    }

    public boolean isRefreshing() {
        return activityAdapter.isRefreshing();
    }

    public void resetMap() {
        activityAdapter.resetMap();
    }

    public void setQuery(String query) {
        activityAdapter.setQuery(query);
    }

    public void requestWithRunnable(String host, String datetime, String opt, Runnable then, LocalMessageManager localMsg) {
        activityAdapter.requestWithRunnable(host, datetime, opt, then, localMsg);
    }

    public void addFavorite(String itemId, String target, String typeId, FavMgr.FavCallback callback) {
        activityAdapter.addFavorite(itemId, target, typeId, callback);
    }

    public void addFavoriteAt(int communityId, String fromId, String fromType, FavMgr.FavCallback callback) {
        activityAdapter.addFavoriteAt(communityId, fromId, fromType, callback);
    }

    /**
     * An image as a data URL (JPEG), scaled to the configured upload size.
     */
    public String resolveUrl(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            AppDataManager.AppConfigValues config = new AppDataManager(this).getConfig();
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return null;
            }
            float scale = Math.min(1F, Math.min((float) config.getMaxWidth() / bitmap.getWidth(),
                    (float) config.getMaxHeight() / bitmap.getHeight()));
            if (scale < 1F) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, config.getCompQuality(), out);
            return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            LOG.warn(e.getMessage());
            return null;
        }
    }

    /*
     * Permissions
     */

    /**
     * Every permission of a request was granted.
     */
    public boolean hasPermissions(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The camera and media permissions are granted.
     */
    public boolean isPendingState() {
        return activityAdapter.hasMediaPermissions();
    }

    /**
     * Asks for the camera and media permissions; the answer comes with requestCode.
     */
    public void setLimit(int requestCode) {
        activityAdapter.requestMediaPermissions(requestCode);
    }

    public void dismissOverlay() {
        setLimit(ActivityAdapter.MEDIA_PERMISSION_REQUEST);
    }

    /*
     * Location
     */

    public boolean hasGpsPermission() {
        return activityAdapter.hasGpsPermission();
    }

    public boolean isLocationReady() {
        return activityAdapter.isLocationReady();
    }

    public Location getLastLocation() {
        return activityAdapter.getLastLocation();
    }

    public void initLocation() {
        activityAdapter.initLocation();
    }

    public void requestLocation() {
        activityAdapter.requestLocation();
    }

    /**
     * Starts dealer's location search for this screen (one at a time).
     */
    public void setLocationDealer(LocationDealer dealer) {
        if (locationDealer != null && locationDealer != dealer) {
            locationDealer.stop();
        }
        locationDealer = dealer;
        if (dealer != null) {
            dealer.start();
        }
    }

    /**
     * What a location search reports.
     */
    public interface LocationCallback {
        void onStarted();

        /**
         * The first fix.
         */
        void onLocationFound(Location location);

        /**
         * A later, better fix.
         */
        void onLocationUpdated(Location location);

        void onLocationFailed();

        /**
         * Location is switched off on the device.
         */
        void onSettingsRequired();

        void onStopped();
    }

    /**
     * A location search: asks for the permission when needed, reports the last known fix at once
     * and the device's next fix when it comes (or a failure after LOCATION_TIMEOUT_MS).
     */
    public class LocationDealer implements LocationListener {
        public static final long LOCATION_TIMEOUT_MS = 15000L;

        public AppBaseActivity activity = AppBaseActivity.this;
        public LocationCallback callback;
        public boolean running;
        public boolean found;
        public final Handler handler = new Handler(Looper.getMainLooper());

        public void setActivity(AppBaseActivity activity) {
            this.activity = activity;
        }

        public void setCallback(LocationCallback callback) {
            this.callback = callback;
        }

        public void start() {
            if (callback == null) {
                return;
            }
            if (!activity.hasGpsPermission()) {
                activity.requestLocation();
                return;
            }
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null || !activity.activityAdapter.isLocationEnabled()) {
                callback.onSettingsRequired();
                return;
            }
            running = true;
            found = false;
            callback.onStarted();
            Location last = activity.getLastLocation();
            if (last != null) {
                found = true;
                callback.onLocationFound(last);
            }
            try {
                String provider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                lm.requestLocationUpdates(provider, 0L, 0F, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                LOG.warn(e.getMessage());
                fail();
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (running && !found) {
                        fail();
                    }
                }
            }, LOCATION_TIMEOUT_MS);
        }

        public void fail() {
            stopUpdates();
            if (callback != null) {
                callback.onLocationFailed();
            }
        }

        public void stop() {
            boolean wasRunning = running;
            stopUpdates();
            if (wasRunning && callback != null) {
                callback.onStopped();
            }
        }

        public void stopUpdates() {
            running = false;
            handler.removeCallbacksAndMessages(null);
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                lm.removeUpdates(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!running || callback == null) {
                return;
            }
            if (found) {
                callback.onLocationUpdated(location);
            } else {
                found = true;
                callback.onLocationFound(location);
            }
            stopUpdates();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (running && callback != null) {
                stopUpdates();
                callback.onSettingsRequired();
            }
        }
    }
}
