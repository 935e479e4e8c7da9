/*
 * Base for the app's fragments that passes UI, navigation, tracking and session queries on to the
 * hosting activity. Most helpers first check that getActivity() is a TypedActivity. If it is not,
 * they do nothing or return a default such as false, null or an empty string, so they are harmless
 * while detached. Each activity start made through the fragment is followed by a slide-in
 * transition. On each onStart, and the first time the page is reported visible, the fragment's own
 * class goes to the host's startActivityClass. onStop runs stopLoading, which subclasses extend.
 */
package com.zennotia.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.browser.ViewUtils;

import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.activity.IActivityInfoProvider;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.TypedActivity;
import com.zennotia.mobile.activity.UserNeedsActivity;
import com.zennotia.mobile.data.Item;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.InfoManager;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.ui.TabPagerController;
import com.zennotia.mobile.ui.ToolbarController;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ApiRequest and pager callbacks are implemented with empty bodies, so subclasses override
 * only the ones they need.
 */
public class BaseFragment extends Fragment implements ApiRequest.ApiRequestCallback, TabPagerController.PageSelectionListener {
    /**
     * Built from getClass(), so log lines carry the concrete subclass name rather than
     * BaseFragment.
     */
    public final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * HomeMenuFragment gets its fake status bar sized to the status bar or cutout height and made
     * visible. Every other subclass gets a transparent, expanded toolbar built from topView. Any
     * failure, such as a missing fake_status_bar view, is caught and only logged as a warning.
     */
    public void adjustLayout(View topView) {
        if (ViewUtils.alwaysTrue()) {
            try {
                if (BaseFragment.this instanceof HomeMenuFragment) {
                    View statusBar = topView.findViewById(R.id.fake_status_bar);
                    statusBar.getLayoutParams().height = ViewUtils.getStatusBarOrCutoutHeight(topView);
                    // The height is changed in place on the existing LayoutParams, so
                    // requestLayout is needed for the new size to take effect.
                    statusBar.requestLayout();
                    statusBar.setVisibility(View.VISIBLE);
                } else {
                    ToolbarController toolbar = new ToolbarController(topView);
                    toolbar.makeTransparent();
                    toolbar.expandPanel();
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
    }

    public void showListMessage(List<String> data) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).showListMessage(data);
        }
    }

    /**
     * Forwards to the host's clearSearchSession, the same call dismissDialog makes.
     */
    public void hideLoadingOverlay() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).clearSearchSession();
        }
    }

    public void navigateTo(String objInd, String hid, boolean isRefresh) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).openUrl(objInd, hid, isRefresh);
        }
    }

    public void setSearchKeyword(String keyword) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).setSearchKeyword(keyword);
        }
    }

    /**
     * Unlike the checked helpers, this casts without a type test. The host must be a
     * TypedActivity, or the call throws; while detached, getActivity() is null and the call fails
     * as well.
     */
    public int dpToPx(float dp) {
        return ((TypedActivity) getActivity()).dpToPx(dp);
    }

    public void clearStack() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).clearPending();
        }
    }

    /**
     * Reports this fragment's runtime class to the host's startActivityClass. It runs from both
     * onStart and onFirstShown.
     */
    public void removeFragmentRef() {
        if (getActivity() != null &&
                getActivity() instanceof TypedActivity) {

            ((TypedActivity) getActivity())
                    .startActivityClass(BaseFragment.this.getClass());
        }
    }

    /**
     * Returns an empty string when there is no TypedActivity host, whereas getStringFor returns
     * null in that case.
     */
    public String resolveString(String hid) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).convertCategory(hid);
        }
        return "";
    }

    public void onNewIntent(Intent intent) {
    }

    public void dismissDialog() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).clearSearchSession();
        }
    }

    /**
     * Forwards to the host's no-argument showProgress.
     */
    public void hideKeyboard() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).showProgress();
        }
    }

    /**
     * Forwards to the host's askLogin, the same target setPageTitle uses.
     */
    public void setSubtitle(String text, String color) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).askLogin(text, color);
        }
    }

    public void showAlert(String text) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).setSearchKey(text);
        }
    }

    /**
     * A toast appears only while getUserVisibleHint() is true, so pages that are not current stay
     * silent. Failures are logged, not thrown.
     */
    public void runIfVisible(String msg) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            try {
                if (getUserVisibleHint()) {
                    ((TypedActivity) getActivity()).showToast(msg);
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
    }

    public void startPage(Intent intent, IActivityInfoProvider provider) {
        // Plain start: passes replace as false.
        startPageWithFlag(intent, provider, false);
    }

    /**
     * With a TypedActivity host, the host's startActivityImpl starts the page and the slide-in is
     * applied here. Otherwise it falls back to this class's startActivity override, which also
     * slides in, so both paths animate.
     */
    public void startPageWithFlag(Intent intent, IActivityInfoProvider provider, boolean replace) {//只使用於TypedActivity
        AppBaseActivity activity = getHostActivity();
        if (activity != null) {
            activity.startActivityImpl(intent, provider, replace);
            animateIn();
        } else {
            startActivity(intent);
        }
    }

    /**
     * Returns null when detached or when the host is another activity type, so callers must check
     * for null before use.
     */
    public final TypedActivity getHostActivity() {//只使用於TypedActivity
        TypedActivity activity = null;
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            activity = (TypedActivity) getActivity();
        }
        return activity;
    }

    public void goBack() {//只使用於TypedActivity
        // Back to the home tab (the cleaner pointed this at clearAll, which logs the member out).
        goHome();
    }

    public void onSwitched(boolean hidden) {
    }

    /**
     * Set once in onVisibilityChanged and never cleared in this class, so onFirstShown runs at
     * most once per fragment instance.
     */
    public boolean firstShown;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // super runs first so that getUserVisibleHint already holds the new value when
        // onVisibilityChanged and its hooks read it.
        onVisibilityChanged(isVisibleToUser);
    }

    /**
     * The fragment's page became visible or hidden; the first time it is visible onFirstShown runs.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible && !firstShown) {
            firstShown = true;
            onFirstShown();
        }
    }

    /**
     * The default reports the class to the host again, as onStart does.
     */
    public void onFirstShown() {
        removeFragmentRef();
    }

    /**
     * More tab "hosting_link": the hosting service page.
     */
    public void resumeHost() {
        // Hands the literal key "hosting" to openUrl, which reaches the host's openExternalUrl.
        openUrl("hosting");
    }

    /**
     * Home "客需配案": the customers' needs page (UserNeedsActivity, 客需盤點).
     */
    public void saveItems() {
        // Does nothing without a TypedActivity host. Otherwise it opens UserNeedsActivity through
        // the host with the "user_needs" key.
        TypedActivity host = getHostActivity();
        if (host != null) {
            host.startWebScreen(UserNeedsActivity.class, "user_needs");
        }
    }

    public void showProgress() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).clearMessage();
        }
    }

    public void showMessage(final String message) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).showProgress(message);
        }
    }

    public void hideProgress() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).clearAllItems();
        }
    }

    /**
     * Returns the host's lockLaunch result, or false when there is no TypedActivity host.
     */
    public boolean trySetFlag(boolean b) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).lockLaunch(b);
        }
        return false;
    }

    public void setPageTitle(String summary, String keyword) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).askLogin(summary, keyword);
        }
    }

    public void syncData() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).clearSearchParams();
        }
    }

    public boolean canOpenUrl(String url) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).hasSearch(url);
        }
        return false;
    }

    public int getLayoutWidth() {//只使用於TypedActivity
        // Same unchecked cast as dpToPx: the value comes from the host's newViewId().
        return ((TypedActivity) getActivity()).newViewId();
    }

    public void refreshHost() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).dismissAll();
        }
    }

    /**
     * Returns the host's getCategoryName, or null without a TypedActivity host.
     */
    public String getStringFor(String hid) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).getCategoryName(hid);
        }
        return null;
    }

    /**
     * Returns null without a host. WvFragment passes the result straight to loadUrl when building
     * its page address.
     */
    public String buildUrl(String base, Map<String, String> params2) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).getUrl(base, params2);
        }
        return null;
    }

    public void setStatus(String status) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).trackNcItemInfo(status);
        }
    }

    /**
     * When there is no TypedActivity host, getHostActivity returns null and the resulting
     * exception is swallowed. Tracking failures therefore never reach the caller.
     */
    public void saveItems(List<Item> items, String position) {//只使用於TypedActivity
        try {
            getHostActivity().trackItemListDefault(items, position);
        } catch (Exception ignored) {
        }
    }

    public void updateItem(Item item, String prefix) {
        try {
            getHostActivity().trackItemView(item, prefix, -1, -1);
        } catch (Exception ignored) {
        }
    }

    /**
     * WvFragment overrides this and calls it last; here it only forwards to the host's dismissProgress.
     */
    public void stopLoading() {
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).dismissProgress();
        }
    }

    /**
     * The badge counts come from the host; the result is null while detached or hosted elsewhere.
     */
    public InfoManager.BadgeCounts getPageInfo() {//只使用於TypedActivity
        InfoManager.BadgeCounts b = null;
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            b = ((TypedActivity) getActivity()).getBadgeCounts();
        }
        return b;
    }

    public void animateIn() {
        overrideTransition(true);
    }

    /**
     * With slideIn true, the new screen enters from the right and the old one leaves to the left;
     * false reverses both. Call it only while attached and right after starting an activity,
     * because overridePendingTransition applies to the pending transition and a null activity
     * would throw.
     */
    public void overrideTransition(boolean slideIn) {
        final Activity activity;
        final int anim1, anim2;
        if (slideIn) {
            activity = getActivity();
            anim1 = R.anim.slide_in_right;
            anim2 = R.anim.slide_out_left;
        } else {
            activity = getActivity();
            anim1 = R.anim.slide_in_left;
            anim2 = R.anim.slide_out_right;
        }
        activity.overridePendingTransition(anim1, anim2);
    }

    /**
     * Only a MainPageActivity host switches to its home tab; any other host is left unchanged.
     * goBack and WvFragment's toolbar back button both end here.
     */
    public void goHome() {
        final Activity activity = getActivity();
        if (activity != null && activity instanceof MainPageActivity) {
            ((MainPageActivity) activity).selectHomeTab();
        }
    }

    public void openUrl(String s2) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).openExternalUrl(s2);
        }
    }

    public void refreshPage() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).refreshPage();
        }
    }

    public void setFilter(MemberManager.AdCallback adCallback) {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).setPermissionCallback(adCallback);
        }
    }

    public void logout() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).openMemberUpgrade();
        }
    }

    /**
     * Returns the hosting activity, so it is null while detached. WvFragment builds its WebView
     * and user agent from this context.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Reports the host's isUseLocation; WvFragment uses a true result to prefix its user agent
     * with "notch".
     */
    public boolean isNotch() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).isUseLocation();
        }
        return false;
    }

    public Member getMember() {//只使用於TypedActivity
        Member m = null;
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            m = ((TypedActivity) getActivity()).getCurrentMember();
        }
        return m;
    }

    /**
     * Returns an empty string without a host, so the user agent can still be formatted.
     */
    public String getVersionName() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            TypedActivity activity = (TypedActivity) getActivity();
            return activity.getVersionName();
        }
        return "";
    }

    public AppBaseActivity.PageTracker getPageConfig() {//只使用於TypedActivity
        AppBaseActivity.PageTracker d = null;
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            d = ((TypedActivity) getActivity()).createPageTracker();
        }
        return d;
    }

    /**
     * Reports the host's isRepeatTap. WvFragment treats true as a reason to consume a link tap
     * without acting on it.
     */
    public boolean isLoading() {
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            return ((TypedActivity) getActivity()).isRepeatTap();
        }
        return false;
    }

    /**
     * Reports the host's isSignedIn. A false result, including when there is no host, makes
     * WvFragment skip loading its page.
     */
    public boolean canLoadPage() {//只使用於TypedActivity
        boolean b = false;
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            b = ((TypedActivity) getActivity()).isSignedIn();
        }
        return b;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestFailed(ApiResponse arg0) {
    }

    @Override
    public void onRequestSuccess(ApiResponse arg0) {
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dispatches to the most derived stopLoading, so in WvFragment this also clears needsLoad
        // and hides the refresh spinner.
        stopLoading();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start, including a return from the background, reports the fragment class to the
        // host again.
        removeFragmentRef();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty here; WvFragment overrides it to reload its page when its tab is shown.
     */
    @Override
    public void onPageSelected(int position) {

    }

    public void showLoadingOverlay() {//只使用於TypedActivity
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).resetSearch();
        }
    }

    /**
     * Forwards the text to the host's openShareSheet; WvFragment passes the decoded desc value
     * from share links.
     */
    public void showErrorText(String message) {
        if (getActivity() != null && getActivity() instanceof TypedActivity) {
            ((TypedActivity) getActivity()).openShareSheet(message);
        }
    }

    @Override
    public void onAttach(Context context) {
        log.debug("onAttach callback");
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        log.debug("onDetach callback");

        super.onDetach();
    }

    @Override
    public void startActivity(Intent intent) {
        // super runs first because the transition override must follow the activity start it
        // animates.
        super.startActivity(intent);
        animateIn();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Same order as startActivity: start first, then override the pending transition.
        animateIn();
    }
}
