/*
 * Base activity that hands nearly all page work to one ActivityAdapter built around this activity:
 * member and sign-in state, favorites, progress dialogs, list loading, location, settings and
 * navigation bookkeeping. Most lifecycle and navigation overrides call the Android superclass
 * first and then notify the adapter, so the adapter sees each step after the platform has done it.
 * Setting the content view triggers initPageFeatures, which initializes location and configures
 * the toolbar. The empty callback methods are left for subclasses. logBehavior is the one method
 * here that builds and sends its own ApiRequest.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.InquiryManager;
import com.zennotia.mobile.manager.ItemUpdateManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import app.browser.ViewUtils;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class AdapterBaseActivity extends AppBaseActivity implements ApiRequest.ApiRequestCallback {

    /**
     * Created from getClass(), so a subclass logs under its own class name rather than this one.
     */
    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Built during field initialization, before Android attaches a base context; attachBaseContext
     * forwards that context to the adapter afterwards. Nearly every method here delegates to this
     * single instance, so its state is shared across all of them.
     */
    public ActivityAdapter adapter = new ActivityAdapter(this);

    @Override
    public void onIntentReceived(Intent intent) {}

    @Override
    public Member getCurrentMember() {
        return adapter.getCurrentMember();
    }

    @Override
    public void addFavorite(String itemId, String target, String typeId,
            FavMgr.FavCallback callback) {
        adapter.addFavorite(itemId, target, typeId, callback);
    }

    /**
     * Does nothing unless ViewUtils.alwaysTrue() returns true. Any exception during toolbar setup is logged and
     * swallowed, so the page still opens without those features.
     */
    @Override
    public void initPageFeatures() {
        if (ViewUtils.alwaysTrue()) {
            // Location setup runs before the try block, so an exception from it is not caught and
            // logged here.
            initLocation();

            try {
                ToolbarController tb = new ToolbarController(getSelf());
                tb.expandPanel();
                // Only the two item-detail activity classes get an opacity choice; every other
                // page keeps the expanded toolbar as it is.
                if (getContext() instanceof SellItemDetailActivity3 || getContext() instanceof RentItemDetailActivity3) {
                    // With the UI type extra in the intent the toolbar is made opaque; without it,
                    // transparent.
                    if (ItemDetailActivity.hasUiTypeExtra(getIntent())) {
                        tb.makeOpaque();
                    }
                    else {
                        tb.makeTransparent();
                    }
                }
                ViewUtils.makeRootFocusable(this);
            }
            catch (Exception e) {
                // Only the exception message is logged, not its stack trace.
                logger.warn(e.getMessage());
            }
        }
    }

    @Override
    public void openShareSheet(String text) {
        adapter.openShareSheet(text);
    }

    @Override
    public int getAdapterCount() {
        return adapter.getAdapterCount();
    }

    public void showProgress(String msg, Long timeout, boolean cancelable,
            Runnable interruptedCallback) {
        adapter.showProgress(msg, timeout, cancelable, interruptedCallback);
    }

    public int getRetryCount() {
        return adapter.getRetryCount();
    }

    public void loadItem(Long timeout, Runnable r) {
        adapter.loadItem(timeout, r);
    }

    @Override
    public AdapterBaseActivity getSelf() {
        return this;
    }

    public Map<String, Object> getPageParams() {
        return adapter.getParams();
    }

    @Override
    public void clearCache() {
        adapter.clearCache();
    }

    @Override
    public String getVersionName() {
        return adapter.getVersionName();
    }

    public void saveItem(Long addTo, String objind, String phone, String host, String name,
            String email, String memo, InquiryManager.ReportCallback callback) {
        adapter.saveItem(addTo, objind, phone, host, name, email, memo, callback);
    }

    @Override
    public void setQuery(String query) {
        adapter.setQuery(query);
    }

    @Override
    public boolean isRefreshing() {
        return adapter.isRefreshing();
    }

    public void applyParams(Map<String, Object> params) {
        adapter.applyParams(params);
    }

    public void applyParamsWithCallback(Map<String, Object> params,
            InquiryManager.ContactCallback callback) {
        adapter.applyParamsWithCallback(params, callback);
    }

    @Override
    public boolean hasGpsPermission() {
        return adapter.hasGpsPermission();
    }

    public void loadList(Long timeout, Integer pageSize, String query,
            ItemUpdateManager.ModeCallback listCallback, Runnable cancelCallback) {
        adapter.loadList(timeout, pageSize, query, listCallback, cancelCallback);
    }

    @Override
    public void requestWithRunnable(String host, String datetime, String opt, Runnable then,
            LocalMessageManager localMsg) {
        adapter.requestWithRunnable(host, datetime, opt, then, localMsg);
    }

    public void loadPagedList(Long timeout, List<Map<String, Object>> pending,
            List<Map<String, Object>> data,
            ItemUpdateManager.AmountCallback pagedListCallback) {
        adapter.loadPagedList(timeout, pending, data, pagedListCallback);
    }

    @Override
    public boolean isDebugBuild() {
        return adapter.isDebugBuild();
    }

    public void updateSettings(String latitude, String longitude, String idType, String datatype,
            Boolean locationOnly) {
        adapter.updateSettings(latitude, longitude, idType, datatype, locationOnly);
    }

    @Override
    public boolean isDeepLinkEnabled() {
        return adapter.isDeepLinkEnabled();
    }

    public void updateSettingsFull(String latitude, String longitude,
            String idType, String datatype, Boolean locationOnly,
            Boolean exceptFloor) {
        adapter.updateSettingsFull(latitude, longitude, idType, datatype, locationOnly, exceptFloor);
    }

    @Override
    public boolean isRepeatTap() {
        return adapter.isRepeatTap();
    }

    public void setCount(String datePrefix, Integer countDate) {
        adapter.setCount(datePrefix, countDate);
    }

    public void configureOptions(String polygon, String mindist, String roomType,
            boolean isIndoor, int objSrc) {
        adapter.configureOptions(polygon, mindist, roomType, isIndoor, objSrc);
    }

    /**
     * logBehavior calls this with its objind argument, while the behavior request itself carries
     * behaviorObjind, so the two ids can differ.
     */
    public void logItemView(String objind) {
        adapter.logItemView(objind);
    }

    /**
     * Each key is added only when StringUtils.isEmpty returns false for its value, so the request may go out
     * with an empty map. Its success and failure are both ignored, and the item view is logged
     * either way.
     */
    public void logBehavior(final String objind, String behaviorObjind, String hid) {
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isEmpty(behaviorObjind) == false) {
            params.put("objind", behaviorObjind);
        }
        if (StringUtils.isEmpty(hid) == false) {
            params.put("hid", hid);
        }
        // The anonymous callback gives the request this activity as its context through
        // getContext.
        ApiRequest rb = new ApiRequest(new ApiRequest.ApiRequestCallback() {
            @Override
            public Context getContext() {
                return AdapterBaseActivity.this.getContext();
            }

            @Override
            public void onRequestSuccess(ApiResponse response) {}

            @Override
            public void onRequestFailed(ApiResponse response) {}
        }, "item.behavior.line", params);

        rb.send();

        // Also log item view
        logItemView(objind);
    }

    public void clearCache2() {
        adapter.clearCache2();
    }

    @Override
    public void showProgress() {
        adapter.showProgress();
    }

    public void setItemFlag(String text) {
        adapter.setItemFlag(text);
    }

    @Override
    public boolean isLocationReady() {
        return adapter.isLocationReady();
    }

    @Override
    public void showProgress(String salesName) {
        adapter.showProgress(salesName);
    }

    public void loadWithFlags(String query, Long timeout, boolean noParams, boolean stop, Runnable r) {
        adapter.loadWithFlags(query, timeout, noParams, stop, r);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // super runs first so the activity has its base context before the adapter receives the
        // same context.
        super.attachBaseContext(newBase);
        adapter.onAttachBaseContext(newBase);
    }

    public void saveRecord(String key, String scale, String flags, Long results) {
        adapter.saveRecord(key, scale, flags, results);
    }

    @Override
    public String convertCategory(String str) {
        // Static helper on ActivityAdapter; it does not go through the adapter instance, and
        // neither does parseItemId below.
        return ActivityAdapter.convertCategory(str);
    }

    public void loadTyped(String timeout, Long recover, String seqid, ItemUpdateManager.UpdateCallback updateCallback) {
        adapter.loadTyped(timeout, recover, seqid, updateCallback);
    }

    @Override
    public Long parseItemId(String itemId) {
        return ActivityAdapter.parseItemId(itemId);
    }

    @Override
    public void dismissProgress() {
        adapter.dismissProgress();
    }

    @Override
    public boolean isSignedIn() {
        return adapter.isSignedIn();
    }

    @Override
    public void openUrl(String url, String title, boolean autoFinish) {
        adapter.openUrl(url, title, autoFinish);
    }

    @Override
    public int dpToPx(float dp) {
        return adapter.dpToPx(dp);
    }

    @Override
    public void finish() {
        // The activity is finished first, and only then is the adapter told through
        // afterLeave(false).
        super.finish();
        adapter.afterLeave(false);
    }

    @Override
    public Context getContext() {
        // Returns the activity itself; the request callback in logBehavior relies on this to give
        // ApiRequest a Context.
        return this;
    }

    @Override
    public void initLocation() {
        adapter.initLocation();
    }

    @Override
    public void cancelRequests() {
        adapter.cancelRequests();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        // 由子類別視情況實作
    }

    @Override
    public void setSearchKey(String keyword) {
        adapter.setSearchKey(keyword);
    }

    @Override
    public void finishActivity(boolean autojob) {
        // Calls super.finish() rather than this class's finish(), so afterLeave(false) runs only
        // when autojob is true; with false the adapter is not told of the exit.
        super.finish();
        if (autojob) {
            adapter.afterLeave(false);
        }
    }

    @Override
    public void onShowChanged(boolean visible) {
        // 由子類別視情況實作
    }

    @Override
    public void setPreference(String key, String value) {
        adapter.setPreference(key, value);
    }

    @Override
    public void showToast(String str) {
        adapter.showToast(str);
    }

    @Override
    public void updateLocation(boolean successful) {
        // 由子類別視情況實作
    }

    @Override
    public void setCallback(RmsgManager.ConnectCallback callback) {
        adapter.setCallback(callback);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so what happens on back depends on the adapter.
        adapter.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adapter.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestFailed(ApiResponse resp) {
        // 由子類別視情況實作
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRequestSuccess(ApiResponse resp) {
        // 由子類別視情況實作
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception while restoring saved state is logged and swallowed, so it does not
        // propagate out of this method.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        }
        catch (Exception e) {
            logger.warn(e.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(this.hasWindowFocus());
        adapter.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // initPageFeatures runs after every content view is set, so replacing the content view
        // runs the toolbar and location setup again.
        initPageFeatures();
    }

    @Override
    public void startActivityMaybe(Intent intent, boolean exit) {
        // Uses super.startActivity, so this class's startActivity override and its
        // afterStartActivity call are skipped; the adapter instead gets afterLeave(true) when exit
        // is true, otherwise afterStartActivityMaybe.
        super.startActivity(intent);
        if (exit) {
            adapter.afterLeave(exit);
        }
        else {
            adapter.afterStartActivityMaybe();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Same order as the View overload: content first, then page features.
        initPageFeatures();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Each launch through this method or startActivityForResult is followed by
        // afterStartActivity on the adapter.
        adapter.afterStartActivity();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        adapter.afterStartActivity();
    }

    @Override
    public void onErrorMessage(String str) {
        // 由子類別視情況實作
    }

    @Override
    public void resetMap() {
        adapter.resetMap();
    }

    @Override
    public void requestLocation() {
        adapter.requestLocation();
    }

    @Override
    public void setKeyword(String query) {
        adapter.setKeyword(query);
    }

    @Override
    public void onEvent(String eventCategory, String eventAction) {
        // 由子類別視情況實作
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,
            PersistableBundle persistentState) {
        try {
            super.onRestoreInstanceState(savedInstanceState, persistentState);
        }
        catch (Exception e) {
            // Same handling as the single-bundle overload: restore failures are logged, not
            // thrown.
            logger.warn(e.getMessage());
        }
    }
}
