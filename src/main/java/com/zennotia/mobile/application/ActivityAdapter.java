package com.zennotia.mobile.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.acmn.net.ApiRequest;
import com.zennotia.acmn.net.ApiClient;
import com.zennotia.acmn.net.ApiResponse;
import com.zennotia.mobile.R;
import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.activity.LocalMessageManager;
import com.zennotia.mobile.activity.MainPageActivity;
import com.zennotia.mobile.activity.PubItemListActivity;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.data.AppFunc;
import com.zennotia.mobile.data.AppLinkData;
import com.zennotia.mobile.data.FavListAppLinkData;
import com.zennotia.mobile.data.IAppLinkDataProvider;
import com.zennotia.mobile.data.ItemDetailAppLinkData;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.AppLinkHandler;
import com.zennotia.mobile.manager.ChatRoomLinkHandler;
import com.zennotia.mobile.manager.FavListAppLinkHandler;
import com.zennotia.mobile.manager.FavMgr;
import com.zennotia.mobile.manager.InquiryManager;
import com.zennotia.mobile.manager.ItemDetailLinkHandler;
import com.zennotia.mobile.manager.ItemUpdateManager;
import com.zennotia.mobile.manager.MapSearchLinkHandler;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.RmsgManager;
import com.zennotia.mobile.util.UrlUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The page work of one AppBaseActivity: progress and messages, login state, URLs of the web pages,
 * app links, favourites, reports, analytics and permissions. AppBaseActivity and
 * AdapterBaseActivity both hand these calls to their adapter.
 */
public class ActivityAdapter {

    public static final Logger LOG = LoggerFactory.getLogger(ActivityAdapter.class);

    /**
     * Intent extras of a screen started for an app link or a push: the AppFunc name and its params.
     */
    public static final String EXTRA_ACT = "act";
    public static final String EXTRA_PARAMS = "params";

    /**
     * Camera and media permissions asked before picking or taking photos.
     */
    public static final String[] MEDIA_PERMISSIONS = new String[]{
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final int MEDIA_PERMISSION_REQUEST = 9101;

    /**
     * Minimum time between two accepted taps, see isRepeatTap.
     */
    public static final long TAP_INTERVAL_MS = 600L;

    public final AppBaseActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ProgressDialog progressDialog;
    public Context baseContext;
    public final Map<String, Long> lastTapTimes = new HashMap<>();
    public int retryCount;
    public Map<String, Object> params;
    public String[] requestedPermissions = new String[0];
    public Intent pendingAction;
    private Runnable progressTimeout;

    public ActivityAdapter(AppBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Where a share, favourite or report was started from; the label goes to analytics.
     */
    public enum ShareFrom {
        itemDetail("物件明細"),
        favList("追蹤清單");

        public final String label;

        ShareFrom(String label) {
            this.label = label;
        }
    }

    /**
     * A screen that reacts to app links and pushes: action is an AppFunc name (or "home").
     */
    public interface NavigationListener {
        void navigateTo(String action, Map params);
    }

    /**
     * A screen that follows the app's install and login state.
     */
    public interface StateListener {
        void resolveInstallCode(String installCode);

        void onStateChanged();
    }

    /**
     * Extras a posting screen hands back to the list it returns to.
     */
    public static class IntentExtras {
        public static final String EHID = "opendetail_ehid";

        public static void putEhid(Intent intent, String ehid) {
            intent.putExtra(EHID, ehid);
        }

        /**
         * The extras of intent that another list switch carries on; empty when it has none.
         */
        public static Bundle read(Intent intent) {
            Bundle bundle = new Bundle();
            if (intent != null && intent.hasExtra(EHID)) {
                bundle.putString(EHID, intent.getStringExtra(EHID));
            }
            return bundle;
        }
    }

    /**
     * Opens the agent's listing list of one PublListType, closing the lists above it. An ehid makes
     * the opened list show that item's detail after its first load.
     */
    public static class ListSwitcher {
        public static final String EXTRA_SWITCH = "list_switch";

        public final Activity activity;
        public final PubItemListActivity.PublListType listType;
        public final Bundle extras = new Bundle();

        public ListSwitcher(Activity activity, PubItemListActivity.PublListType listType) {
            this.activity = activity;
            this.listType = listType;
        }

        public ListSwitcher setEhid(String ehid) {
            if (StringUtils.isNotEmpty(ehid)) {
                extras.putString(IntentExtras.EHID, ehid);
            }
            return this;
        }

        public ListSwitcher putExtras(Bundle bundle) {
            if (bundle != null) {
                extras.putAll(bundle);
            }
            return this;
        }

        public ListSwitcher setOpenOverdue(boolean openOverdue) {
            extras.putBoolean("isOpenOverDue", openOverdue);
            return this;
        }

        /**
         * Does nothing for an unknown list type.
         */
        public void apply() {
            if (listType == null || activity == null) {
                LOG.warn("list switch without a list type");
                return;
            }
            Intent intent = new Intent(activity, listType.getActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("objind", listType.getObjind());
            intent.putExtra("fin", true);
            intent.putExtra(EXTRA_SWITCH, true);
            intent.putExtras(extras);
            activity.startActivity(intent);
        }

        public static boolean isSwitchIntent(Intent intent) {
            return intent != null && intent.getBooleanExtra(EXTRA_SWITCH, false);
        }

        /**
         * The ehid of the item to open after the switch, or null.
         */
        public static String getExtraTag(Intent intent) {
            return intent == null ? null : intent.getStringExtra(IntentExtras.EHID);
        }
    }

    /**
     * One analytics event: a name and its parameters. The builder methods are the forms the
     * screens call; forms with the same arguments fill the same parameters.
     */
    public static class TrackEvent {
        public final Context context;
        public String name;
        public final Bundle params = new Bundle();

        public TrackEvent(Context context) {
            this.context = context;
        }

        public TrackEvent(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        /**
         * Event name with the classic category / action / label triple.
         */
        public TrackEvent setEvent(String name, String category, String action, String label) {
            this.name = name;
            return setLabels(category, action, label, null);
        }

        public TrackEvent setEvent(String category, String action, Map<String, ?> extra) {
            setLabels(category, action, null, null);
            return putAll(extra);
        }

        public TrackEvent build(String category, String action, Map<String, ?> extra) {
            return setEvent(category, action, extra);
        }

        public TrackEvent buildEvent(String category, String action, Map<String, ?> extra) {
            return setEvent(category, action, extra);
        }

        public TrackEvent toEvent(String category, String action, Map<String, ?> extra) {
            return setEvent(category, action, extra);
        }

        public TrackEvent setEventFull(String category, String action, String label, String label2, String label3,
                Map<String, ?> extra) {
            withLabels(category, action, label, label2, label3);
            return putAll(extra);
        }

        public TrackEvent createEvent(String category, String action, String label, String label2, String label3,
                Map<String, ?> extra) {
            return setEventFull(category, action, label, label2, label3, extra);
        }

        public TrackEvent setLabels(String category, String action, String label, String label2) {
            return withLabels(category, action, label, label2, null);
        }

        public TrackEvent withLabels(String category, String action, String label, String label2, String label3) {
            putString("category", category);
            putString("action", action);
            putString("label", label);
            putString("label2", label2);
            putString("label3", label3);
            return this;
        }

        /**
         * A purchase-like event of one product: its name, variant, brand, category and price,
         * plus the guide's fields.
         */
        public TrackEvent withProduct(String name, String variant, String brand, String category, String price,
                com.zennotia.mobile.activity.ProductTrackerGuide guide) {
            com.zennotia.mobile.activity.ProductTracker product = new com.zennotia.mobile.activity.ProductTracker()
                    .put("item_name", name)
                    .put("item_variant", variant)
                    .put("item_brand", brand)
                    .put("item_category", category)
                    .put("price", price);
            if (guide != null) {
                guide.updateTracker(product);
            }
            params.putBundle("items", product.params);
            return this;
        }

        public TrackEvent setFromType(String fromType) {
            return putString("from_type", fromType);
        }

        public TrackEvent setPageName(String pageName) {
            return putString("page_name", pageName);
        }

        public TrackEvent setParams(Bundle bundle) {
            if (bundle != null) {
                params.putAll(bundle);
            }
            return this;
        }

        public TrackEvent putAll(Map<String, ?> extra) {
            if (extra != null) {
                for (Map.Entry<String, ?> e : extra.entrySet()) {
                    if (e.getValue() != null) {
                        params.putString(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            }
            return this;
        }

        public TrackEvent putString(String key, String value) {
            if (value != null) {
                params.putString(key, value);
            }
            return this;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    /**
     * Sends one event; nothing goes out without a name or while the member has not agreed to
     * tracking.
     */
    public static void sendTrackEvent(Context context, TrackEvent event) {
        if (context == null || event == null || StringUtils.isEmpty(event.name)) {
            return;
        }
        Boolean policy = new MemberManager(context).getTrackPolicy();
        if (policy != null && !policy) {
            return;
        }
        LOG.info("track event: {}", event);
    }

    /**
     * The hid an encrypted id (ehid) stands for, as text; null when it names no item.
     */
    public static String convertCategory(String ehid) {
        Long hid = parseItemId(ehid);
        return hid == null ? null : String.valueOf(hid);
    }

    /**
     * The hid an ehid or hid text stands for, or null.
     */
    public static Long parseItemId(String itemId) {
        if (StringUtils.isBlank(itemId)) {
            return null;
        }
        try {
            return Long.valueOf(itemId.trim());
        } catch (NumberFormatException e) {
            LOG.warn("not an item id: {}", itemId);
            return null;
        }
    }

    /**
     * The number itemId stands for; throws NumberFormatException when it is none.
     */
    public static Long toInteger(String itemId) {
        return Long.valueOf(itemId.trim());
    }

    /*
     * Member and login state
     */

    public Member getCurrentMember() {
        return new MemberManager(activity).getMember();
    }

    /**
     * True while a member is signed in.
     */
    public boolean isSignedIn() {
        return getCurrentMember() != null;
    }

    /**
     * A navigation request that carries a login token must sign that member in first.
     */
    public boolean isValidRequest(Map map) {
        return map != null && map.get("loginToken") instanceof String
                && StringUtils.isNotEmpty((String) map.get("loginToken"));
    }

    /**
     * Signs in with the request's login token, then runs the request without the token.
     */
    public void loginWithRequest(final Map params, final AppFunc func) {
        final String token = (String) params.get("loginToken");
        showProgress("登入中", null, false, null);
        new MemberManager(activity).loginByAppLinkToken(token, new MemberManager.LoginCallback() {
            @Override
            public void onResult(Member data, String error) {
                dismissProgress();
                if (data == null) {
                    showToast(StringUtils.isNotEmpty(error) ? error : activity.getString(R.string.msg_network_error));
                    return;
                }
                new MemberManager(activity).saveMember(data);
                new LocalMessageManager(activity).sendLoginBroadcast();
                Map next = new LinkedHashMap(params);
                next.remove("loginToken");
                if (func != null && activity instanceof NavigationListener) {
                    ((NavigationListener) activity).navigateTo(func.name(), next);
                }
            }
        });
    }

    /**
     * A first launch from a referral link: the member the install code names is signed in and the
     * link it was installed from is opened.
     */
    public void applyInstallReferral(String installCode, String referLink, Map detailParams, String memberJson) {
        LOG.debug("install referral {}: {}", installCode, referLink);
        if (StringUtils.isNotEmpty(memberJson)) {
            final MemberManager mm = new MemberManager(activity);
            mm.loadMemberFromJson(memberJson, new MemberManager.LoginCallback() {
                @Override
                public void onResult(Member member, String error) {
                    if (member != null) {
                        mm.saveMember(member);
                        new LocalMessageManager(activity).sendLoginBroadcast();
                    }
                }
            });
        }
        if (StringUtils.isEmpty(referLink)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(referLink));
        intent.setPackage(activity.getPackageName());
        if (detailParams != null) {
            for (Object key : detailParams.keySet()) {
                Object value = detailParams.get(key);
                if (value != null) {
                    intent.putExtra(String.valueOf(key), String.valueOf(value));
                }
            }
        }
        dispatchNavigation(intent);
    }

    /*
     * App links
     */

    /**
     * Reads the link an intent carries: its path, query and login token.
     */
    public static class IntentLinkProvider implements IAppLinkDataProvider {
        public final Uri uri;

        public IntentLinkProvider(Intent intent) {
            this.uri = intent == null ? null : intent.getData();
        }

        @Override
        public boolean isSupported() {
            return uri != null && uri.getPath() != null && uri.getPath().startsWith("/applink");
        }

        @Override
        public String path() {
            return uri.getPath();
        }

        @Override
        public Map<String, Object> params() {
            Map<String, Object> map = new LinkedHashMap<>();
            if (uri != null && uri.isHierarchical()) {
                for (String name : uri.getQueryParameterNames()) {
                    map.put(name, uri.getQueryParameter(name));
                }
            }
            return map;
        }

        @Override
        public String loginToken() {
            return uri == null || !uri.isHierarchical() ? null : uri.getQueryParameter("loginToken");
        }
    }

    /**
     * The app links the app understands and the in-app links a screen can open.
     */
    public class AppLinks {

        /**
         * What the intent's link says for func, or null when it is no such link.
         */
        public AppLinkData parse(Intent intent, AppFunc func) {
            AppLinkHandler<? extends AppLinkData> handler = createHandler(new IntentLinkProvider(intent), func);
            return handler == null ? null : handler.getAppLinkData();
        }

        public AppLinkHandler<? extends AppLinkData> createHandler(IAppLinkDataProvider provider, AppFunc func) {
            if (func == null) {
                return null;
            }
            switch (func) {
                case sellItemdetail:
                case rentItemdetail:
                    return new ItemDetailLinkHandler(provider, func);
                case sellItemdetailChatRoom:
                case rentItemdetailChatRoom:
                    return new ChatRoomLinkHandler(provider, func);
                case favls:
                    return new FavListAppLinkHandler(provider);
                case mapsearch:
                    return new MapSearchLinkHandler(provider);
                default:
                    return null;
            }
        }

        /**
         * A link to the named web page.
         */
        public UrlRequest link(String action) {
            return newUrlRequest(action);
        }
    }

    public final AppLinks appLinks = new AppLinks();

    /**
     * The order links are tried in: an item's path prefix ("/item/sell") also starts its chat-room
     * path ("/item/sell-chat"), so the chat rooms come first.
     */
    public static final AppFunc[] LINK_FUNCS = {AppFunc.sellItemdetailChatRoom, AppFunc.rentItemdetailChatRoom,
            AppFunc.sellItemdetail, AppFunc.rentItemdetail, AppFunc.favls, AppFunc.mapsearch};

    /**
     * Hands the intent's push action or app link to a NavigationListener screen. True when one was
     * found.
     */
    public boolean dispatchNavigation(Intent intent) {
        if (!(activity instanceof NavigationListener) || intent == null) {
            return false;
        }
        NavigationListener listener = (NavigationListener) activity;
        String act = intent.getStringExtra(EXTRA_ACT);
        if (StringUtils.isNotEmpty(act)) {
            Serializable extra = intent.getSerializableExtra(EXTRA_PARAMS);
            Map params = extra instanceof Map ? new LinkedHashMap((Map) extra) : new LinkedHashMap();
            intent.removeExtra(EXTRA_ACT);
            listener.navigateTo(act, params);
            return true;
        }
        IntentLinkProvider provider = new IntentLinkProvider(intent);
        if (!provider.isSupported()) {
            return false;
        }
        for (AppFunc func : LINK_FUNCS) {
            AppLinkData data = appLinks.parse(intent, func);
            if (data == null) {
                continue;
            }
            Map<String, Object> params = new LinkedHashMap<>();
            if (data instanceof ItemDetailAppLinkData) {
                params.put("ehid", ((ItemDetailAppLinkData) data).getItemId());
            } else if (data instanceof FavListAppLinkData) {
                params.put("act", ((FavListAppLinkData) data).getKey());
            }
            if (StringUtils.isNotEmpty(data.getLoginToken())) {
                params.put("loginToken", data.getLoginToken());
            }
            intent.setData(null);
            listener.navigateTo(func.name(), params);
            return true;
        }
        return false;
    }

    /*
     * Web pages
     */

    /**
     * The server's base URL (the zennotia.server setting).
     */
    public static String getServerBase() {
        return System.getProperty(UrlUtils.SERVER_PROPERTY, "");
    }

    /**
     * A path on the server ("/web/faq") becomes a full URL; full URLs are kept.
     */
    public static String resolveServerUrl(String url) {
        if (url != null && url.startsWith("/")) {
            return getServerBase() + url;
        }
        return url;
    }

    /**
     * The URL of a named web page (or of a full URL) with the given query parameters.
     */
    public String getUrl(String act, Map<String, String> ext) {
        if (StringUtils.isEmpty(act)) {
            return null;
        }
        String url = act.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") || act.startsWith("/")
                ? resolveServerUrl(act)
                : String.format("%s/web/%s", getServerBase(), act);
        return appendQuery(url, ext);
    }

    public static String appendQuery(String url, Map<String, ?> query) {
        if (url == null || query == null || query.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        boolean first = !url.contains("?");
        for (Map.Entry<String, ?> e : query.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            sb.append(first ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            first = false;
        }
        return sb.toString();
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The URL with the signed-in member's identity added, so the web page opens signed in; without
     * a member it is returned as given.
     */
    public String buildAutoLoginUrl(String url, Map<String, String> extra) {
        Map<String, String> query = new LinkedHashMap<>();
        if (extra != null) {
            query.putAll(extra);
        }
        Member member = getCurrentMember();
        if (member != null) {
            query.put("memberId", String.valueOf(member.getId()));
            query.put("memberPass", member.getEncPass());
        }
        return appendQuery(resolveServerUrl(url), query);
    }

    /**
     * A request to open a web page, built step by step.
     */
    public class UrlRequest {
        public final String action;
        public boolean autoLogin;
        public Boolean loginRequired;
        public boolean internal = true;
        public Map<String, String> params;
        public String title;

        public UrlRequest(String action) {
            this.action = action;
        }

        public UrlRequest setAutoLogin(boolean autoLogin) {
            this.autoLogin = autoLogin;
            return this;
        }

        public UrlRequest setLoginRequired(Boolean loginRequired) {
            this.loginRequired = loginRequired;
            return this;
        }

        public UrlRequest setInternal(boolean internal) {
            this.internal = internal;
            return this;
        }

        public UrlRequest setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public UrlRequest setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * A page that needs a member asks for the login first.
         */
        public void open() {
            if (Boolean.TRUE.equals(loginRequired) && getCurrentMember() == null) {
                activity.askLogin(null, null);
                return;
            }
            String url = getUrl(action, params);
            if (autoLogin) {
                url = buildAutoLoginUrl(url, null);
            }
            if (internal) {
                openWebView(url, title, true);
            } else {
                openExternalBrowser(url);
            }
        }
    }

    public UrlRequest newUrlRequest(String action) {
        return new UrlRequest(action);
    }

    /**
     * Opens a page in the app's web view; nav false hides its toolbar.
     */
    public void openWebView(String url, String title, boolean nav) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, WvActivity.class);
        intent.putExtra("loc", url);
        if (title != null) {
            intent.putExtra("tit", title);
        }
        intent.putExtra("nav", nav);
        activity.startActivity(intent);
    }

    /**
     * A banner or link action: "browser" (or "external") opens the system browser, anything else
     * the app's web view, with the toolbar when nav is set.
     */
    public void openUrl(String action, String link, boolean nav) {
        if (StringUtils.isEmpty(link)) {
            return;
        }
        if ("browser".equals(action) || "external".equals(action)) {
            openExternalBrowser(link);
            return;
        }
        openWebView(resolveServerUrl(link), null, nav);
    }

    public void openExternalBrowser(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LOG.warn(e.getMessage());
            showToast(url);
        }
    }

    /**
     * The favourite communities: the community sheet of the favourites tab.
     */
    public void openFavoriteCommunity() {
        Intent intent = new Intent(activity, MainPageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_ACT, AppFunc.favls.name());
        HashMap<String, Object> params = new HashMap<>();
        params.put("act", "favorite_list_community");
        intent.putExtra(EXTRA_PARAMS, params);
        activity.startActivity(intent);
    }

    /**
     * Back from a screen that was started without the main page below it: the main page is
     * opened. finish closes this screen unless keepOpen is set.
     */
    public void refresh(boolean clearTop, boolean finish, boolean keepOpen) {
        Intent intent = new Intent(activity, MainPageActivity.class);
        if (clearTop) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        if (finish && !keepOpen) {
            activity.finish();
        }
    }

    /**
     * A screen to start when this one is left (see afterLeave); null clears it.
     */
    public void setPendingAction(Intent next) {
        this.pendingAction = next;
    }

    /*
     * Progress and messages
     */

    /**
     * A progress dialog. timeout (ms, may be null) closes it by itself and runs
     * interruptedCallback, and so does cancelling it when cancelable.
     */
    public void showProgress(String msg, Long timeout, boolean cancelable, final Runnable interruptedCallback) {
        if (activity.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
        }
        progressDialog.setMessage(StringUtils.isEmpty(msg) ? "資料讀取中" : msg);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(interruptedCallback == null ? null : dialog -> interruptedCallback.run());
        if (!progressDialog.isShowing()) {
            if (progressTimeout != null) {
                handler.removeCallbacks(progressTimeout);
                progressTimeout = null;
            }
            progressDialog.show();
        }
        if (timeout != null && timeout > 0) {
            final ProgressDialog shown = progressDialog;
            progressTimeout = () -> {
                if (shown.isShowing()) {
                    dismissProgress();
                    if (interruptedCallback != null) {
                        interruptedCallback.run();
                    }
                }
            };
            handler.postDelayed(progressTimeout, timeout);
        }
    }

    public void showProgress() {
        showProgress(null, null, false, null);
    }

    public void showProgress(String message) {
        showProgress(message, null, false, null);
    }

    /**
     * Closes the progress dialog.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                LOG.warn(e.getMessage());
            }
        }
    }

    /**
     * A short message.
     */
    public void showToast(String message) {
        if (StringUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The system's share sheet with text.
     */
    public void openShareSheet(String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, "分享"));
    }

    /**
     * The shared page's label goes to analytics, then the share sheet opens with text.
     */
    public void shareText(String text, ShareFrom from) {
        TrackEvent event = new TrackEvent(activity, AnalyticsEvents.itemShare).setLabels(from.label, "分享", null, null);
        sendTrackEvent(activity, event);
        openShareSheet(text);
    }

    /**
     * Records the analytics event name and opens the list it belongs to (the in-stock list for
     * the sell-in-stock event).
     */
    public void shareItems(String eventName) {
        setSearchKey(eventName);
        PubItemListActivity.PublListType type = PubItemListActivity.PublListType.fromActAndObjind("itemInStock", "S");
        new ListSwitcher(activity, type).apply();
    }

    /**
     * The network failed: the general network error.
     */
    public void cancelRequests() {
        showToast(activity.getString(R.string.msg_network_error));
    }

    /*
     * Taps and analytics
     */

    /**
     * True for a tap that comes too soon after the previous accepted one from the same calling place
     * (the caller's class and method, past the screens' isRepeatTap hand-ons); the tap is then ignored.
     * A call from another place, such as a request's answer handing on, is not taken for a second tap.
     */
    public boolean isRepeatTap() {
        String place = null;
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getMethodName().equals("isRepeatTap")) {
                place = frame.getClassName() + "." + frame.getMethodName();
                break;
            }
        }
        long now = System.currentTimeMillis();
        Long lastTapTime = lastTapTimes.get(place);
        if (lastTapTime != null && now - lastTapTime < TAP_INTERVAL_MS) {
            return true;
        }
        lastTapTimes.put(place, now);
        return false;
    }

    /**
     * An analytics event by name.
     */
    public void setSearchKey(String eventName) {
        sendTrackEvent(activity, new TrackEvent(activity, eventName).putAll(getMemberTrackingParams()));
    }

    /**
     * An analytics event by name for an item type.
     */
    public void setPreference(String objind, String eventName) {
        sendTrackEvent(activity, new TrackEvent(activity, eventName).putString("objind", objind)
                .putAll(getMemberTrackingParams()));
    }

    /**
     * The viewed item type goes to analytics.
     */
    public void logItemView(String objind) {
        setPreference(objind, AnalyticsEvents.sellItemDetailPage);
    }

    /**
     * Who is signed in, as analytics parameters.
     */
    public Map<String, String> getMemberTrackingParams() {
        Map<String, String> map = new HashMap<>();
        Member member = getCurrentMember();
        map.put("login_status", member == null ? "N" : "Y");
        if (member != null) {
            map.put("member_id", String.valueOf(member.getId()));
        }
        return map;
    }

    /*
     * Page parameters
     */

    /**
     * The page's request parameters, first the "dat" map the screen was started with.
     */
    public Map<String, Object> getParams() {
        if (params == null) {
            params = new TreeMap<>();
            Serializable dat = activity.getIntent() == null ? null : activity.getIntent().getSerializableExtra("dat");
            if (dat instanceof Map) {
                params.putAll((Map<String, Object>) dat);
            }
        }
        return params;
    }

    public void setQuery(String query) {
        getParams().put("keyword", query);
    }

    public void setItemFlag(String flag) {
        getParams().put("flag", flag);
    }

    public void clearCache2() {
        getParams().clear();
    }

    public void setCount(String datePrefix, Integer countDate) {
        getParams().put(datePrefix, countDate);
    }

    public void saveRecord(String key, String scale, String flags, Long results) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("scale", scale);
        record.put("flags", flags);
        record.put("results", results);
        getParams().put(key, record);
    }

    /**
     * The location part of the page's parameters; locationOnly drops the id and data type.
     */
    public void updateSettings(String latitude, String longitude, String idType, String datatype, Boolean locationOnly) {
        Map<String, Object> p = getParams();
        p.put("lat", latitude);
        p.put("lng", longitude);
        if (Boolean.TRUE.equals(locationOnly)) {
            p.remove("idType");
            p.remove("datatype");
        } else {
            p.put("idType", idType);
            p.put("datatype", datatype);
        }
    }

    public void updateSettingsFull(String latitude, String longitude, String idType, String datatype, Boolean locationOnly,
            Boolean exceptFloor) {
        updateSettings(latitude, longitude, idType, datatype, locationOnly);
        getParams().put("exceptFloor", Boolean.TRUE.equals(exceptFloor) ? "1" : "0");
    }

    public void configureOptions(String polygon, String mindist, String roomType, boolean isIndoor, int objSrc) {
        Map<String, Object> p = getParams();
        p.put("polygon", polygon);
        p.put("mindist", mindist);
        p.put("roomType", roomType);
        p.put("isIndoor", isIndoor ? "1" : "0");
        p.put("src", objSrc);
    }

    /**
     * Runs r after timeout ms and counts it as one more try.
     */
    public void loadItem(Long timeout, Runnable r) {
        retryCount++;
        handler.postDelayed(r, timeout == null ? 0L : timeout);
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets the keyword and runs r after timeout; noParams starts from empty parameters and stop
     * drops the runs still waiting.
     */
    public void loadWithFlags(String query, Long timeout, boolean noParams, boolean stop, Runnable r) {
        if (stop) {
            handler.removeCallbacksAndMessages(null);
            retryCount = 0;
        }
        if (noParams) {
            getParams().clear();
        }
        setQuery(query);
        loadItem(timeout, r);
    }

    /**
     * Stores the visit's host, time and option, runs then and tells the other screens through
     * localMsg that the member's state changed.
     */
    public void requestWithRunnable(String host, String datetime, String opt, Runnable then, LocalMessageManager localMsg) {
        Map<String, Object> p = getParams();
        p.put("host", host);
        p.put("datetime", datetime);
        p.put("opt", opt);
        if (then != null) {
            handler.post(then);
        }
        if (localMsg != null) {
            localMsg.sendLoginBroadcast();
        }
    }

    /*
     * Favourites, reports and contacts
     */

    /**
     * Adds a listing to the favourites; callback.onAdded gets null or the message to show.
     */
    public void addFavorite(final String hid, final String fromId, final String fromType, final FavMgr.FavCallback callback) {
        addFavorite(hid, fromId, fromType, callback, true);
    }

    /**
     * The server toggles: a listing the member already had comes out of the favourites, so it is
     * toggled once more (again) to stay in, as asked.
     */
    public void addFavorite(final String hid, final String fromId, final String fromType, final FavMgr.FavCallback callback,
            final boolean again) {
        Map<String, Object> p = new HashMap<>();
        p.put("hid", hid);
        if (StringUtils.isNotEmpty(fromId)) {
            p.put("fromId", fromId);
        }
        if (StringUtils.isNotEmpty(fromType)) {
            p.put("fromType", fromType);
        }
        new ApiRequest(new ApiRequest.ApiCallback(activity) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                JsonObject data = FavMgr.parseObject(response);
                String msg = null;
                if (data == null || !FavMgr.isTrue(data, "result")) {
                    msg = FavMgr.failureMessage(response, "追蹤失敗，請稍後再試");
                } else if (!FavMgr.isTrue(data, "isFav")) {
                    if (again) {
                        addFavorite(hid, fromId, fromType, callback, false);
                        return;
                    }
                    msg = "已取消追蹤";
                }
                if (callback != null) {
                    callback.onAdded(hid, fromId, fromType, msg);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                if (callback != null) {
                    callback.onAdded(hid, fromId, fromType, FavMgr.failureMessage(response, "追蹤失敗，請稍後再試"));
                }
            }
        }, FavMgr.TASK_TOGGLE, p).execute();
    }

    /**
     * Adds a community to the favourites; callback.onAddedAt gets its name, state and null or the
     * message to show.
     */
    public void addFavoriteAt(final int communityId, final String fromId, final String fromType,
            final FavMgr.FavCallback callback) {
        Map<String, Object> p = new HashMap<>();
        p.put("communityId", communityId);
        new ApiRequest(new ApiRequest.ApiCallback(activity) {
            @Override
            public void onRequestSuccess(ApiResponse response) {
                JsonObject data = FavMgr.parseObject(response);
                if (data == null) {
                    fail(FavMgr.failureMessage(response, "追蹤失敗，請稍後再試"));
                    return;
                }
                JsonElement name = data.get("communityName");
                String communityName = name != null && !name.isJsonNull() ? name.getAsString() : null;
                if (callback != null) {
                    callback.onAddedAt(communityId, fromId, fromType, communityName, FavMgr.isTrue(data, "isFav"), null);
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response) {
                fail(FavMgr.failureMessage(response, "追蹤失敗，請稍後再試"));
            }

            public void fail(String msg) {
                if (callback != null) {
                    callback.onAddedAt(communityId, fromId, fromType, null, false, msg);
                }
            }
        }, "community.favorite.add", p).execute();
    }

    /**
     * Reports a listing (item.inform.add).
     */
    public void saveItem(Long hid, String reasonId, String content, String name, String tel, String fromType,
            String fromId, InquiryManager.ReportCallback callback) {
        new InquiryManager(activity).submitReport(hid, reasonId, content, name, tel, fromType, fromId, callback);
    }

    /**
     * Sends a reservation / call-back form (item.advance.contact).
     */
    public void applyParams(Map<String, Object> params) {
        applyParamsWithCallback(params, null);
    }

    public void applyParamsWithCallback(Map<String, Object> params, InquiryManager.ContactCallback callback) {
        new InquiryManager(activity).postAdvanceContact(params, callback);
    }

    /*
     * Agent listings
     */

    public void loadList(Long hid, Integer mode, String note, ItemUpdateManager.ModeCallback callback, Runnable onDone) {
        new ItemUpdateManager(activity).updateSaleMode(hid, mode, note, callback, onDone);
    }

    public void loadPagedList(Long hid, List<Map<String, Object>> itemAmounts, List<Map<String, Object>> items,
            ItemUpdateManager.AmountCallback callback) {
        new ItemUpdateManager(activity).updateItemAmounts(hid, itemAmounts, items, callback);
    }

    public void loadTyped(String objind, Long hid, String keyword, ItemUpdateManager.UpdateCallback callback) {
        new ItemUpdateManager(activity).updateItemsByHid(objind, Collections.singletonList(hid), keyword, callback);
    }

    /*
     * Device, location and permissions
     */

    /**
     * A debuggable (test) build: web debugging, debug logs and the test accounts and intervals.
     */
    public boolean isDebugBuild() {
        return (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The device has a network connection.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The screen was opened for a link (a VIEW intent with data) or for a push action.
     */
    public boolean isDeepLinkEnabled() {
        Intent intent = activity.getIntent();
        if (intent == null) {
            return false;
        }
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                || intent.hasExtra(EXTRA_ACT);
    }

    public boolean hasGpsPermission() {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The screens' own permission answers (RentSearchActivity2, SellItemListActivity) take request
     * code 1 as the location one.
     */
    public static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * Location may be read: the location permission is granted.
     */
    public boolean isLocationReady() {
        return hasGpsPermission();
    }

    /**
     * A location provider (GPS or network) is switched on.
     */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The most recent fix any provider has, or null.
     */
    public Location getLastLocation() {
        if (!hasGpsPermission()) {
            return null;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            LOG.warn(e.getMessage());
        }
        return best;
    }

    /**
     * The API requests carry the last known location.
     */
    public void initLocation() {
        Location location = getLastLocation();
        if (location != null) {
            ApiClient.setLocation(location);
        }
    }

    /**
     * Asks for the location permission.
     */
    public void requestLocation() {
        requestedPermissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION};
        androidx.core.app.ActivityCompat.requestPermissions(activity, requestedPermissions, LOCATION_PERMISSION_REQUEST);
    }

    /**
     * The device can place a phone call.
     */
    public boolean isRefreshing() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The device cannot place a phone call: says so.
     */
    public void resetMap() {
        showToast("此裝置無法撥打電話");
    }

    /**
     * The camera and media permissions are granted.
     */
    public boolean hasMediaPermissions() {
        for (String p : MEDIA_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the camera and media permissions with requestCode.
     */
    public void requestMediaPermissions(int requestCode) {
        requestedPermissions = MEDIA_PERMISSIONS.clone();
        androidx.core.app.ActivityCompat.requestPermissions(activity, requestedPermissions, requestCode);
    }

    public String[] getRequestedPermissions() {
        return requestedPermissions;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        requestedPermissions = permissions == null ? new String[0] : permissions;
        activity.onPermissionsResult(requestCode, permissions, grantResults);
    }

    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }

    /**
     * The height the page content has, the window's content area.
     */
    public int getAdapterCount() {
        View content = activity.findViewById(android.R.id.content);
        return content == null ? activity.getResources().getDisplayMetrics().heightPixels : content.getHeight();
    }

    /**
     * The app's version name.
     */
    public String getVersionName() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void setKeyword(String url) {
        openExternalBrowser(url);
    }

    /**
     * Realtime messages: connects the member's channel (or reuses it) and reports on callback.
     */
    public void setCallback(RmsgManager.ConnectCallback callback) {
        new RmsgManager(activity).connect(callback);
    }

    /*
     * Activity life cycle
     */

    public void onAttachBaseContext(Context newBase) {
        this.baseContext = newBase;
    }

    public void onBackPressed() {
        activity.clearCache();
    }

    public void clearCache() {
        activity.resetPaging();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        LOG.debug("configuration changed: {}", newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        activity.getTipOverlay().detachIfGone();
    }

    /**
     * After leaving a screen: its closing transition, then the screen set with setPendingAction.
     */
    public void afterLeave(boolean exit) {
        activity.overridePendingTransition(com.zennotia.mobile.R.anim.slide_in_left, com.zennotia.mobile.R.anim.slide_out_right);
        if (exit && pendingAction != null) {
            Intent next = pendingAction;
            pendingAction = null;
            activity.startActivity(next);
        }
    }

    /**
     * After starting a screen: the opening transition.
     */
    public void afterStartActivity() {
        activity.overridePendingTransition(com.zennotia.mobile.R.anim.slide_in_right, com.zennotia.mobile.R.anim.slide_out_left);
    }

    public void afterStartActivityMaybe() {
        afterStartActivity();
    }

    /**
     * The text of an answer, or null when it is no JSON object.
     */
    public static JsonObject parseObject(String json) {
        try {
            JsonElement el = JsonParser.parseString(json);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
