/*
 * Hosts web pages in the app and sends some navigations to native screens instead. The constructor
 * calls initWebView, which adds the JavaScript bridges, extends the user agent, and installs a
 * page listener and WviewClient. Each navigation passes through
 * WviewClient.shouldOverrideUrlLoading and then handleUrl. handleUrl either consumes the URL by
 * opening a native screen or firing a callback, or records a page entry and lets the WebView load
 * it. pageHistory follows the WebView back/forward indexes so a link to the page already at the
 * current index becomes a back step. The overrideLoading flag keeps onPageFinished from reporting
 * a page while a deferred load is pending.
 */
package com.zennotia.mobile.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zennotia.mobile.activity.AppBaseActivity;
import com.zennotia.mobile.activity.IActivityInfoProvider;
import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.application.ActivityAdapter;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.JsAnalyticsBridge;
import com.zennotia.mobile.ui.NativeJsBridge;

import im.delight.android.webview.AdvancedWebView;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.browser.InstallIdStore;
import app.browser.ViewUtils;
import app.browser.WebViewHelper;
import org.apache.commons.lang3.StringUtils;

public class InputRule extends AdvancedWebView implements IActivityInfoProvider {
    private final Logger logger = LoggerFactory.getLogger(InputRule.class);
    /**
     * Page entries indexed like the WebView back/forward list, so an index from
     * copyBackForwardList() can look up the entry at that position. loadUrl appends to it;
     * handleUrl cuts off the entries after the current index and then appends.
     */
    private final List<ActivityPageInfo> pageHistory = new ArrayList<>();
    protected final AppBaseActivity activity;
    protected final boolean debugBuild;
    public final Context context;
    public final InputRule webView;
    protected final PageCallback listener;
    /**
     * Set when shouldOverrideUrlLoading hands a URL to the WebView, and cleared on the next page
     * start, in handleUrl and after each page finish. While it is set, the page listener's
     * onPageFinished skips progress dismissal and all callbacks.
     */
    private boolean overrideLoading;
    /**
     * Recomputed on every page start: true only when the started URL ends in /backClose.
     */
    public boolean backCloseRequested = false;
    /**
     * Entry for the page last requested through loadUrl or let through by handleUrl;
     * getActivityPageInfo returns it.
     */
    private ActivityPageInfo currentPageInfo;

    @Override
    public IActivityInfoProvider.ActivityPageInfo getActivityPageInfo() {
        return currentPageInfo;
    }

    public String firstGroup(String patternString, String text) {
        return WebViewHelper.firstGroup(patternString, text);
    }

    public interface PageCallback {
        void onPageError(int sc, String desc, String url);

        void onPageFinished(String url);

        void onTitleChanged(String title);

        void onDialRequested(String tel);

        void onMemberUpgraded();

        void onCloseRequested();

        void onReloadRequested();

        void onFinishRequested();
    }

    /**
     * initWebView runs last because it reads activity, debugBuild, context and listener, so these
     * must be assigned first.
     */
    public InputRule(AppBaseActivity activity, PageCallback listener, Long xTimeout) {
        super(activity.getContext());
        this.activity = activity;
        this.debugBuild = activity.isDebugBuild();
        this.context = getContext();
        this.webView = this;
        this.listener = listener;
        this.initWebView(xTimeout);
    }

    public final boolean showSyncDialog() {
        return showSyncDialog(false);
    }

    /**
     * The referer is the URL of the current back/forward entry, or null when isHome. The dialog
     * cannot be cancelled, and its single button starts the activity's login intent with provider.
     * Returns true only when an intent existed and the dialog was shown, and callers use that to
     * stop their own handling; with a null intent nothing is shown and the result is false.
     */
    public final boolean showSyncDialog(final IActivityInfoProvider provider, boolean isHome) {
        final String referer = isHome ? null : webView.copyBackForwardList().getCurrentItem().getUrl();
        final Intent intent = activity.createLoginIntent(referer);
        if (intent != null) {
            AlertDialog dialog = ViewUtils.createMessageDialog(context, "系統正在自動同步您的會員資料中<br>頁面重新導向，若造成不便請多包涵")
                    .setNegativeButton("關閉視窗", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface darg1, int darg2) {
                            activity.startActivityWithInfo(intent, provider);
                        }
                    })
                    .setCancelable(false)
                    .create();
            ViewUtils.showDialogWithButtonsAndGravity(context, dialog, Color.BLACK, Color.BLACK, Color.BLACK, null);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Same as above with no provider passed to startActivityWithInfo.
     */
    public final boolean showSyncDialog(boolean isHome) {
        return showSyncDialog(null, isHome);
    }

    @Override
    public void loadUrl(String url) {
        // Stops any load in progress and records a new entry as both current and newest history
        // entry before loading, so getActivityPageInfo reflects the requested URL at once.
        super.stopLoading();
        this.currentPageInfo = new IActivityInfoProvider.WebViewActivityPageInfo(url);
        this.pageHistory.add(currentPageInfo);
        super.loadUrl(url);
    }

    public String decodeUrl(String url) {
        try {
            // URLDecoder throws on a malformed percent sequence such as %zz; the error is logged
            // and null is returned.
            return URLDecoder.decode(url, "utf-8");

        } catch (Exception ex) {
            this.logger.error(ex.getMessage());
        }
        return null;
    }

    /**
     * onPageError reports to the listener only when this returns true; this implementation returns
     * false, so errors are then only logged.
     */
    public boolean isMainFrameError() {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initWebView(Long xTimeout) {
        WebSettings settings = this.getSettings();
        // Static setting: it turns content debugging on or off for every WebView in the process,
        // following the build type.
        WebView.setWebContentsDebuggingEnabled(this.debugBuild);

        // js bridge

        this.addJavascriptInterface(new NativeJsBridge(this.context), "CallAppNative");
        // Page scripts reach the app through window.CallAppNative and window.CallAppSendGAEvent;
        // both bridges are added whatever isJsEnabled returns.
        this.addJavascriptInterface(new JsAnalyticsBridge(this.activity), "CallAppSendGAEvent");

        // Keeps the default user agent and appends the app's own token after a space.
        settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), this.buildUserAgent()));
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.logger.debug("ua: " + settings.getUserAgentString());

        this.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        this.setListener(this.activity, new WebViewHelper.WebViewListener() {

            @Override
            public long getTimeout() {
                // Falls back to 15300 when the constructor received a null timeout.
                return xTimeout != null ? xTimeout : 15300L;
            }

            public void checkBackClose(String url) {
                Pattern pattern = Pattern.compile("/backClose$");
                Matcher matcher = pattern.matcher(url);
                backCloseRequested = matcher.find();
            }

            @Override
            public void onPageError(int sc, String desc, String url) {
                // After logging and dismissing progress, only a main-frame failure reaches the
                // callback. An error whose URL differs from the WebView's current URL is treated
                // as a resource error and dropped. Otherwise the view is hidden and
                // listener.onPageError is called.
                super.onPageError(sc, desc, url);
                logger.error(String.format("sc: %d, desc: %s, url: %s", sc, desc, url));
                activity.dismissProgress();
                if (isMainFrameError()) {
                    if (!url.equals(webView.getUrl())) {
                        logger.error(String.format("ignore the resource error: %s", url));
                        return;
                    }
                    webView.setVisibility(View.GONE);
                    listener.onPageError(sc, desc, url);
                }
            }

            @Override
            public void onPageFinished(String url2) {
                try {
                    logger.debug("shouldOverrideUrlLoading url2: " + url2);
                    super.onPageFinished(url2);
                    // Nothing is reported while a deferred load is pending. Otherwise the HTML is
                    // fetched when JavaScript is enabled, progress is dismissed, and either a
                    // close request or a finished page is reported. The finally block clears the
                    // flag even if a callback throws, so the next finish is handled.
                    if (!overrideLoading) {
                        if (isJsEnabled()) {
                            requestHtml();
                        }
                        activity.dismissProgress();
                        // isCloseUrl may show the sync dialog and then return false, so a close
                        // URL can end up reported as an ordinary finished page.
                        if (isCloseUrl(url2)) {
                            listener.onCloseRequested();

                        } else {
                            listener.onPageFinished(url2);
                        }
                    }

                } finally {
                    overrideLoading = false;
                }
            }

            @Override
            public void onPageStarted(String url2, Bitmap favicon) {
                super.onPageStarted(url2, favicon);
                checkBackClose(url2);
                // Clearing the flag here means the value set in shouldOverrideUrlLoading only
                // suppresses finish events that arrive before the new page starts.
                overrideLoading = false;
                // A page rejected by isValidPage is stopped without showing progress; this
                // implementation accepts every URL.
                if (!isValidPage(url2)) {
                    webView.stopLoading();
                    activity.dismissProgress();
                    return;
                }
                activity.showProgress("資料讀取中");
            }
        });

        this.webView.setWebChromeClient(new WebViewHelper.DialogWebChromeClient());
        // WviewClient sends every navigation through market/tel handling and then handleUrl.
        this.webView.setWebViewClient(new WviewClient());

        // The outstr bridge, JavaScript and DOM storage are enabled only when isJsEnabled returns
        // true.
        if (this.isJsEnabled()) {
            this.webView.addJavascriptInterface(new OutputBridge(), "outstr");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }
    }

    public boolean isCloseUrl(String url2) {
        boolean value = false;
        if (Pattern.compile("/mobile-web/close$").matcher(url2).find()) {
            value = true;
        }
        if (!value) {
            if (Pattern.compile("/close$").matcher(url2).find()) {
                value = true;
            }
        }
        if (value && this.showSyncDialog(true)) {
            return false;
        }
        return value;
    }

    public boolean isReloadCloseUrl(String url) {
        // String.matches needs the whole URL to match, so at least one character must come before
        // /mobile-web/close/reload, and nothing, not even a query, may follow it.
        return url.matches(".+?/mobile-web/close/reload$");
    }

    public boolean isMemberUpgradeUrl(String url) {
        // True only when the query holds memberUpgrade=success; a null query map gives false.
        // handleUrl also requires a signed-in member before acting on it.
        Map<String, String> qmap = UrlUtils.parseQuery(url);
        return qmap != null && qmap.containsKey("memberUpgrade") && qmap.get("memberUpgrade").equals("success");
    }

    public boolean isJsEnabled() {
        // Gates requestHtml after a page finishes and the bridge and settings setup at the end of
        // initWebView.
        return false;
    }

    /**
     * Receives the HTML captured by requestHtml; this implementation ignores it.
     */
    public void onJsOutput(String html) {
    }

    public boolean isValidPage(String html) {
        // onPageStarted calls this with the started URL, not HTML; returning false stops that
        // load.
        return true;
    }

    /**
     * Exposed to pages as window.outstr when JavaScript is enabled. onout posts onJsOutput to a
     * Handler instead of calling it directly inside the bridge call.
     */
    public class OutputBridge {
        @JavascriptInterface public void onout(final String html) {
            new Handler().post(new Runnable() {
                @Override public void run() {
                    onJsOutput(html);
                }
            });
        }
    }

    public void requestHtml() {
        // Runs a script in the page that wraps the html element's inner HTML in head tags and
        // sends it back through window.outstr.onout.
        loadUrl("javascript:window.outstr.onout('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    public String buildUserAgent() {
        // Builds a token such as R/1.2 (abc; 42), from app-name string resource R, version 1.2,
        // install id abc and member id 42. With nobody signed in, the member part is left out.
        // When the activity uses location, the token is prefixed with notch, giving notch R/1.2
        // (abc; 42).
        String userAgent = String.format("%s/%s (%s", context.getString(2131952497), this.activity.getVersionName(), InstallIdStore.getInstallId(context));
        if (activity.isUseLocation()) {
            userAgent = String.format("notch %s", userAgent);
        }
        Member member = activity.getCurrentMember();
        if (member != null) {
            userAgent = String.format("%s; %d", userAgent, member.getId());
        }
        return String.format("%s)", userAgent);
    }

    // Returns true when the url was handled natively instead of being loaded
    private boolean handleUrl(WebView view, String url2) {
        try {
            Member member = activity.getCurrentMember();
            // The WebView's current index doubles as an index into pageHistory.
            int currentIndex = this.webView.copyBackForwardList().getCurrentIndex();
            WebViewActivityPageInfo currentInfo = new WebViewActivityPageInfo(url2);
            ActivityPageInfo backInfo = null;
            try {
                // An index outside pageHistory throws and is swallowed, leaving backInfo null,
                // which skips the history bookkeeping further down.
                backInfo = this.pageHistory.get(currentIndex);

            } catch (Exception ex) {
            }

            // Checks run in order: close, reload-close, member upgrade, then host-based routing. A
            // close URL that triggered the sync dialog makes isCloseUrl return false and falls
            // through to the later checks.
            if (this.isCloseUrl(url2)) {
                this.listener.onCloseRequested();

            } else if (this.isReloadCloseUrl(url2)) {
                this.listener.onReloadRequested();

            } else if (member != null && this.isMemberUpgradeUrl(url2)) {
                this.listener.onMemberUpgraded();

            } else {
                String host = this.firstGroup("s?://(.+?)/.*", url2);
                // A URL on another host is never loaded here; unless the tap repeats, it is handed
                // to setKeyword and the method returns true.
                if (!UrlUtils.isOwnHost(host)) {
                    if (!this.activity.isRepeatTap()) {
                        this.activity.setKeyword(url2);
                    }
                } else {
                    // The capture runs greedily to the end, so ...share?t=1&desc=Hi%20there gives
                    // Hi there after decoding, and any parameter after desc stays inside the
                    // capture.
                    String returnTitle = this.firstGroup("/share\\?.*?&?desc=(.*)&?", url2);
                    if (returnTitle != null) {
                        // In each native branch a repeated tap consumes the URL without acting.
                        if (this.activity.isRepeatTap()) {
                            return true;
                        }
                        returnTitle = this.decodeUrl(returnTitle);
                        this.activity.openShareSheet(returnTitle);

                    } else if (url2.matches(".+?/sell/result$")) {
                        if (this.activity.isRepeatTap()) {
                            return true;
                        }
                        this.activity.startActivity(new Intent(this.context, SellSearchActivity3.class));

                    } else if (url2.matches(".+?/search/rent_search$")) {
                        if (this.activity.isRepeatTap()) {
                            return true;
                        }
                        this.activity.startActivity(new Intent(this.context, RentSearchActivity2.class));

                    } else {
                        // For .../sell_item/info?ehid=123&from=list&from_id=9 the groups are sell,
                        // 123, list and 9. The second pattern accepts the same query without the
                        // /info path part.
                        Matcher matcher = Pattern.compile("(sell|rent)_item/info\\?ehid=([^&]+)(?:&from=([^&]+))?(?:&from_id=([^&]+))?").matcher(url2);
                        boolean found = matcher.find();
                        if (!found) {
                            matcher = Pattern.compile("(sell|rent)_item\\?ehid=([^&]+)(?:&from=([^&]+))?(?:&from_id=([^&]+))?").matcher(url2);
                            found = matcher.find();
                        }
                        if (found) {
                            if (this.activity.isRepeatTap()) {
                                return true;
                            }
                            // sell maps to objind S and the sell detail screen; rent maps to R and
                            // the rent detail screen.
                            boolean sell = matcher.group(1).equals("sell");
                            String hid = matcher.group(2);
                            String objInd = sell ? "S" : "R";
                            Intent intent = new Intent(this.context, sell ? SellItemDetailActivity3.class : RentItemDetailActivity3.class);
                            intent.putExtra("hid", this.activity.convertCategory(hid));
                            intent.putExtra("objind", objInd);
                            String fromType = matcher.group(3);
                            if (!StringUtils.isEmpty(fromType)) {
                                intent.putExtra("fromType", fromType);
                            }
                            String fromId = matcher.group(4);
                            if (!StringUtils.isEmpty(fromId)) {
                                intent.putExtra("fromId", fromId);
                            }
                            // Only sell details pass this view as the page-info provider; rent
                            // details pass none.
                            if (sell) {
                                this.activity.startActivityWithInfo(intent, this);

                            } else {
                                this.activity.startActivityWithInfo(intent, null);
                            }

                        } else {
                            // A non-null intent means the URL is treated as a sell search.
                            Intent intent = SellSearchActivity3.createIntent(this.context, url2, null);
                            if (intent != null) {
                                SearchListActivityPageInfo listInfo = (SearchListActivityPageInfo) this.activity.findPageInfo(ActivityPageInfo.ActivityName.searchList);
                                // When the activity already has a search list and the WebView is
                                // at its first entry, a search whose condition page info the
                                // activity already holds is not opened again. Instead the sync
                                // dialog is shown or, failing that, the finish is requested.
                                if (listInfo != null && currentIndex == 0) {
                                    SrchMgr.ConditionData conditionData = SrchMgr.fromUrl(url2);
                                    if (conditionData != null) {
                                        SearchListActivityPageInfo validPageInfo = new SearchListActivityPageInfo("S", conditionData, true);
                                        if (this.activity.containsPageInfo(validPageInfo)) {
                                            if (this.showSyncDialog()) {
                                                return true;
                                            }
                                            this.listener.onFinishRequested();
                                            return true;
                                        }
                                    }
                                }
                                this.activity.startActivityWithInfo(intent, this);
                                return true;
                            }
                            try {
                                // A URL that java.net.URL cannot parse throws here, is swallowed,
                                // and falls through to plain loading.
                                URL urlInstance = new URL(url2);
                                if (UrlUtils.isOwnHost(urlInstance.getHost()) && url2.matches("https?://.+?/favorite/list/community.*")) {
                                    if (this.showSyncDialog()) {
                                        return true;
                                    }
                                    new ActivityAdapter(this.activity).openFavoriteCommunity();
                                    return true;
                                }
                            } catch (Exception ex) {
                            }

                            // Bookkeeping only runs when backInfo was found. A link to the entry
                            // already at the current index becomes a back step, or a finish
                            // request when there is nothing to go back to.
                            if (backInfo != null) {
                                if (backInfo.equals(currentInfo)) {
                                    if (this.webView.canGoBack()) {
                                        this.webView.goBack();

                                    } else {
                                        this.listener.onFinishRequested();
                                    }
                                    return true;
                                }
                                // Removes the forward entries before appending. For example, with
                                // history [A,B,C] and index 0, B and C are removed and D is
                                // appended, giving [A,D].
                                while (this.pageHistory.size() - 1 >= currentIndex + 1) {
                                    this.pageHistory.remove(currentIndex + 1);
                                }
                                this.pageHistory.add(currentInfo);
                            }
                            this.currentPageInfo = currentInfo;
                            // false lets the WebView load the URL itself.
                            return false;
                        }
                    }
                }
            }
            // Every branch that reaches here was handled natively or deliberately ignored.
            return true;

        } finally {
            // Cleared on every exit; shouldOverrideUrlLoading sets it again only after handleUrl
            // returns false.
            this.overrideLoading = false;
        }
    }

    private class WviewClient extends WebViewHelper.RefererWebViewClient {
        /**
         * This client only forwards the page title; the listener set in initWebView does the rest
         * of the finish handling.
         */
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            listener.onTitleChanged(view.getTitle());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            logger.debug("shouldOverrideUrlLoading url: " + url);
            // Store links open through an ACTION_VIEW intent, and tel: links go to onDialRequested
            // with everything after the scheme, so tel:123 gives 123. Neither kind is loaded in
            // the view.
            if (url != null) {
                if (url.matches("^market://.+")) {
                    activity.dismissProgress();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                Matcher matcher = Pattern.compile("^tel:(.+)").matcher(url);
                if (matcher.matches()) {
                    activity.dismissProgress();
                    listener.onDialRequested(matcher.group(1));
                    return true;
                }
            }
            // URLs handled natively need no spinner. The rest show progress and set
            // overrideLoading before the base client decides.
            if (handleUrl(view, url)) {
                activity.dismissProgress();
                return true;
            }
            activity.showProgress("資料讀取中");
            overrideLoading = true;
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
