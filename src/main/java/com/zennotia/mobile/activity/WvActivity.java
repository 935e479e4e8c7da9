/*
 * Shows a web page in an AdvancedWebView under a toolbar and turns links the page opens into
 * native screens. onCreate builds the layout and passes the launching intent to onNewIntent, which
 * normalizes the URL, applies the title and navigation extras, and loads the page.
 * createIntentFromInfo builds such an intent from an IntentInfo. Each navigation the page starts
 * goes through handleUrlOverride, which starts another activity, closes the screen, or lets the
 * WebView load the URL while pageHistory follows the back-forward index. Back presses are posted
 * to resetPaging, which steps back through the WebView before the base class takes over, and a
 * redirect dialog may pre-empt most navigations by starting a login intent.
 */
package com.zennotia.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.data.MemberWaitLogin;
import com.zennotia.mobile.manager.MemberManager;
import com.zennotia.mobile.manager.SrchMgr;
import com.zennotia.mobile.ui.JsAnalyticsBridge;
import com.zennotia.mobile.ui.NativeJsBridge;
import com.zennotia.mobile.ui.ToolbarController;
import com.zennotia.mobile.util.UrlUtils;

import im.delight.android.webview.AdvancedWebView;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.InstallIdStore;
import app.browser.ViewUtils;
import app.browser.WebViewHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 網頁觀賞
 */
public class WvActivity extends AppBaseActivity implements IActivityInfoProvider {
    /**
     * Registered as 'outstr' only when isDebugEnabled is true; it receives the markup that
     * dumpHtml sends.
     */
    public class JsImpl {
        @JavascriptInterface
        public void onout(final String html) {
            // JavaScript interface methods run on a WebView background thread, so the dump is
            // posted to the handler and onHtmlDumped runs on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onHtmlDumped(html);
                }
            });
        }
    }

    /**
     * Carries the values that createIntentFromInfo writes as extras and onNewIntent reads back:
     * URL, act, title, nav flag, ext map and the same-web-title flag.
     */
    public static class IntentInfo implements IIntentInfo {

        public IntentInfo(String loc, String act, String tit, boolean nav, Map ext, boolean isSameWebTitle) {
            this.loc = loc;
            this.act = act;
            this.tit = tit;
            this.nav = nav;
            // ext is copied into a new LinkedHashMap that keeps the source's iteration order. A
            // null ext leaves the field null, and the intent then carries a null 'ext' extra,
            // which onNewIntent reads as no map.
            if (null != ext) {
                this.ext = new LinkedHashMap();
                this.ext.putAll(ext);
            }
            this.isSameWebTitle = isSameWebTitle;
        }

        private final String loc;

        private final String act;

        private final String tit;

        private final boolean nav;

        private final boolean isSameWebTitle;

        private LinkedHashMap ext;

        public String getAct() {
            return act;
        }

        public LinkedHashMap getExt() {
            return ext;
        }

        public String getLoc() {
            return loc;
        }

        public String getTit() {
            return tit;
        }

        public boolean isNav() {
            return nav;
        }

        public boolean isSameWebTitle() {
            return isSameWebTitle;
        }

        @Override
        public String toString() {
            return "IntentInfo{" +
                    "loc='" + loc + '\'' +
                    ", act='" + act + '\'' +
                    ", tit='" + tit + '\'' +
                    ", nav=" + nav +
                    ", isSameWebTitle=" + isSameWebTitle +
                    ", ext=" + ext +
                    '}';
        }
    }

    /**
     * The page the screen currently shows, returned by getActivityPageInfo. It is set by loadPage,
     * and by handleUrlOverride when the WebView is allowed to load a URL.
     */
    public IActivityInfoProvider.ActivityPageInfo currentPageInfo;

    /**
     * Comes from the 'nav' extra and is forced to false for full-screen pages. When it is false
     * and allowBackNavigation is also false, back presses do nothing.
     */
    public boolean navEnabled = true;

    /**
     * When true, the toolbar title follows each finished page's document title. It is replaced
     * only when an intent carries 'same_web_title', so otherwise it keeps its last value.
     */
    public boolean sameWebTitle = false;

    /**
     * Created along with the activity, so posted runnables run on the thread that built the
     * activity.
     */
    public Handler handler = new Handler();

    public AdvancedWebView webView;

    public String title;

    public String url;

    /**
     * Set to true just before the WebView handles a navigation that went through the override, and
     * reset to false in onPageStarted. While it is true, onPageFinished skips its work.
     */
    public boolean urlLoading;

    public ToolbarController toolbar;

    /**
     * Page infos indexed like the WebView back-forward list: loadPage appends, handleUrlOverride
     * trims and appends, and shouldFinishOnBack removes the entry being left.
     */
    public final List<ActivityPageInfo> pageHistory = new ArrayList<>();

    /**
     * True while the URL of the page that last started ends in /backClose. Back presses then skip
     * the WebView history.
     */
    public boolean backClose = false;

    /**
     * Builds the login intent from the current history entry's URL. A true result means the dialog
     * is showing and the caller must stop.
     */
    private boolean handleRedirectBack() {
        return this.tryRedirect(false);
    }

    /**
     * Shows a blocking dialog whose only button starts the login intent built from the current
     * history URL, or from null when loadCurrent is true. It returns false in these cases: no web
     * view, empty history, no current item when loadCurrent is false, createLoginIntent returns
     * null, or any exception is thrown.
     */
    private boolean showRedirectDialog(final IActivityInfoProvider provider, boolean loadCurrent) {
        try {
            if (webView != null) {
                final WebBackForwardList history = webView.copyBackForwardList();
                if (history != null && history.getSize() != 0) {
                    WebHistoryItem item = null;
                    if (!loadCurrent) {
                        item = history.getCurrentItem();
                        if (item == null) {
                            return false;
                        }
                    }
                    final Intent intent = createLoginIntent(item != null ? item.getUrl() : null);
                    if (intent != null) {
                        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls the base class directly, because going through this
                                // class's startActivityWithInfo would run showRedirectDialog
                                // again.
                                WvActivity.super.startActivityWithInfo(intent, provider);
                            }
                        };
                        // The dialog cannot be cancelled, so its single button is the only way
                        // out, and that button always starts the login intent.
                        AlertDialog dialog = ViewUtils.createMessageDialog(getContext(), "系統正在自動同步您的會員資料中<br>頁面重新導向，若造成不便請多包涵")
                                .setNegativeButton("關閉視窗", cancelListener)
                                .setCancelable(false)
                                .create();
                        ViewUtils.showDialogWithButtonsAndGravity(getContext(), dialog, Color.BLACK, Color.BLACK,
                                Color.BLACK, null);
                        dialog.show();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    private boolean tryRedirect(boolean loadCurrent) {
        return this.showRedirectDialog(null, loadCurrent);
    }

    /**
     * Returns null for any IIntentInfo that is not an IntentInfo. The extra keys written here are
     * the ones onNewIntent reads.
     */
    public static Intent createIntentFromInfo(Context context, IIntentInfo info) {
        if (!(info instanceof IntentInfo)) {
            return null;
        }

        IntentInfo wvInfo = (IntentInfo) info;
        Intent intent = new Intent(context, WvActivity.class);

        intent.putExtra("loc", wvInfo.getLoc());
        intent.putExtra("act", wvInfo.getAct());
        intent.putExtra("tit", wvInfo.getTit());
        intent.putExtra("nav", wvInfo.isNav());
        intent.putExtra("ext", wvInfo.getExt());
        intent.putExtra("same_web_title", wvInfo.isSameWebTitle());

        return intent;
    }

    @Override
    public ActivityPageInfo getActivityPageInfo() {
        return currentPageInfo;
    }

    public void closeActivity() {
        this.finish();
    }

    /**
     * A null or empty intent title falls back to getPageTitle.
     */
    public String resolveTitle() {
        if (StringUtils.isEmpty(title)) {
            return getPageTitle();
        } else {
            return title;
        }
    }

    /**
     * The title the page itself gave (subclasses read it from the page source).
     */
    public String pageTitle;

    /**
     * The toolbar title when the intent gives none; subclasses name their page.
     */
    public String getPageTitle() {
        return getString(2131951655);
    }

    /**
     * A full-screen page hides the toolbar (see onNewIntent).
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Back steps through the page even when the toolbar is hidden.
     */
    public boolean allowBackNavigation() {
        return false;
    }

    /**
     * The page is for members only: without a member the login is asked for and the screen closes.
     */
    public boolean requiresLogin() {
        return false;
    }

    /**
     * The page's share links open the share sheet.
     */
    public boolean isShareEnabled() {
        return true;
    }

    /**
     * Forgets the pages of the previous intent, so back does not return to them.
     */
    public void cleanupAdapter() {
        if (this.webView != null) {
            this.webView.clearHistory();
        }
    }

    public String matchFirstGroup(String pattern, String text) {
        return WebViewHelper.firstGroup(pattern, text);
    }

    @Override
    public void clearCache() {
        // Posting defers back handling until the current message finishes. The system back key and
        // the toolbar back button both arrive here.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                resetPaging();
            }
        });
    }

    /**
     * Percent-decodes as UTF-8 and turns '+' into a space, so 'a%20b+c' gives 'a b c'. A malformed
     * escape such as '%zz' throws, is logged, and the method returns null.
     */
    public String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            LOG.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Hook: returning true makes onPageError hide the web view when the main page fails.
     */
    public boolean shouldShowErrorPage() {
        return false;
    }

    /**
     * True when the URL ends in /close, which includes /mobile-web/close; a query string after it
     * prevents a match. If the redirect dialog shows for the URL, the method returns false so the
     * caller does not close the screen.
     */
    public boolean isCloseUrl(String url) {
        Pattern pattern = Pattern.compile("/mobile-web/close$");
        Matcher matcher = pattern.matcher(url);
        boolean found = matcher.find();

        if (!found) {
            pattern = Pattern.compile("/close$");
            matcher = pattern.matcher(url);
            found = matcher.find();
        }

        if (found) {
            // Passing true builds the login intent from a null URL instead of the current history
            // item.
            if (tryRedirect(true)) {
                return false;
            }
        }
        return found;
    }

    public boolean isReloadCloseUrl(String url) {
        // Matches the whole string, so the URL must end in /mobile-web/close/reload with at least
        // one character before it. Such a URL does not end in /close, so isCloseUrl never catches
        // it first.
        return url.matches(".+?/mobile-web/close/reload$");
    }

    public boolean isMemberUpgradeUrl(String url) {
        Map<String, String> query = UrlUtils.parseQuery(url);
        // Only memberUpgrade=success counts; a null query map or any other value gives false.
        return query != null && query.containsKey("memberUpgrade") && query.get("memberUpgrade").equals("success");
    }

    /**
     * Returns false after stepping back inside the WebView, and true when the base back handling
     * should run. Example: with three WebView entries at index 2, it removes pageHistory entry 2
     * and goes back to index 1.
     */
    public boolean shouldFinishOnBack() {
        if (!backClose) {
            if (webView != null && webView.canGoBack()) {
                // The size check keeps remove inside the list when pageHistory holds fewer entries
                // than the WebView history.
                if (webView.copyBackForwardList().getCurrentIndex() <= pageHistory.size() - 1) {
                    pageHistory.remove(webView.copyBackForwardList().getCurrentIndex());
                }
                webView.goBack();
                return false;
            }
        }
        // When there is no WebView step left, or the page is a /backClose page, the redirect
        // dialog gets the press; if the dialog shows, the method returns false.
        return !handleRedirectBack();
    }

    /**
     * Hook: returning true turns on HTML dumping through dumpHtml and onHtmlDumped.
     */
    public boolean isDebugEnabled() {
        return false;
    }

    public void updateTitle() {
        // Does nothing until setupToolbar has run.
        if (this.toolbar == null) {
            return;
        }
        this.toolbar.setTitle(this.resolveTitle());
    }

    public void loadPage(String url) {
        // Recorded before loading, so currentPageInfo and pageHistory already describe this URL
        // when the WebView callbacks run.
        this.currentPageInfo = new WebViewActivityPageInfo(url);
        this.pageHistory.add(this.currentPageInfo);
        this.webView.loadUrl(url);
    }

    /**
     * Hook called on the handler's thread with the markup sent by dumpHtml.
     */
    public void onHtmlDumped(String html) {
    }

    public void onPageFinishedLog(String url) {
        LOG.debug("WvActivity.this.onPageFinished(), url: {}", url);
    }

    /**
     * 決定網頁是否繼續執行讀取網頁的動作
     *
     * @param url
     * @return true: 繼續執行讀取網頁, false: 忽略執行讀取網頁
     */
    public boolean shouldStartLoading(String url) {
        return true;
    }

    /**
     * Returns true when the URL is handled here and the WebView must not load it. It returns false
     * only on the last branch, after pageHistory is updated. Checks run in this order: close,
     * reload-close, member upgrade, foreign host, share link, sell result, rent search, item
     * detail, search list, favorite community, then plain in-app page.
     */
    public boolean handleUrlOverride(WebView view, String url) {
        Member currMember = this.getCurrentMember();
        int currentIndex = webView.copyBackForwardList().getCurrentIndex();
        WebViewActivityPageInfo wvInfo = new WebViewActivityPageInfo(url);
        // This local shadows the field. It holds the pageHistory entry at the WebView's current
        // index, or null when pageHistory has no such index.
        ActivityPageInfo currentPageInfo = null;

        try {
            currentPageInfo = this.pageHistory.get(currentIndex);
        } catch (Exception e) {
        }

        // isCloseUrl may already have shown the redirect dialog; in that case it returns false and
        // the later checks run.
        if (this.isCloseUrl(url)) {
            this.closeActivity();
            return true;

        } else if (this.isReloadCloseUrl(url)) {
            Intent intent = new Intent();
            // Returns RESULT_OK with dirtyFav=true to the caller before closing.
            intent.putExtra("dirtyFav", true);
            setResult(RESULT_OK, intent);
            this.finish();
            return true;

        } else if (currMember != null && this.isMemberUpgradeUrl(url)) {
            // When a member lands on memberUpgrade=success, the member is saved to the wait-login
            // store, dismissDialog(true) runs, and the URL is not loaded.
            new MemberManager(getContext())
                    .createWaitLoginStore()
                    .save(MemberWaitLogin.convertToMemberWaitLogin(currMember));
            this.dismissDialog(true);
            return true;

        } else if (false == UrlUtils.isOwnHost(this.matchFirstGroup("s?://(.+?)/.*", url))) {
            // Every branch that opens something returns true early when isRepeatTap reports true.
            if (this.isRepeatTap()) {
                return true;
            }

            this.setKeyword(url);

        } else {
            // The greedy group takes everything after desc= to the end of the URL. For example,
            // '/share?t=a&desc=b%20c' gives 'b%20c', which is decoded to 'b c' for the share
            // sheet. With no match, or with sharing disabled, the later checks run.
            String desc = matchFirstGroup("/share\\?.*?&?desc=(.*)&?", url);
            if (desc != null && this.isShareEnabled()) {
                if (this.isRepeatTap()) {
                    return true;
                }

                this.openShareSheet(this.decodeUrl(desc));

            } else if (url.matches(".+?/sell/result$")) {
                if (this.isRepeatTap()) {
                    return true;
                }

                this.startActivity(new Intent(this, SellSearchActivity3.class));

            } else if (url.matches(".+?/search/rent_search$")) {
                if (this.isRepeatTap()) {
                    return true;
                }

                this.startActivity(new Intent(this, RentSearchActivity2.class));

            } else {
                // Groups: 1 is sell or rent, 2 is ehid, 3 is the optional from, 4 is the optional
                // from_id. from and from_id match only in that order, right after ehid. Example:
                // 'rent_item/info?ehid=AB1&from=push' gives rent, AB1, push and null.
                Pattern pattern = Pattern.compile("(sell|rent)_item/info\\?ehid=([^&]+)(?:&from=([^&]+))?(?:&from_id=([^&]+))?");
                Matcher matcher = pattern.matcher(url);
                boolean found = matcher.find();

                if (!found) {
                    // Second attempt, for the form without /info.
                    pattern = Pattern.compile("(sell|rent)_item\\?ehid=([^&]+)(?:&from=([^&]+))?(?:&from_id=([^&]+))?");
                    matcher = pattern.matcher(url);
                    found = matcher.find();
                }

                if (found) {
                    if (this.isRepeatTap()) {
                        return true;
                    }

                    boolean isSell = matcher.group(1).equals("sell");
                    String hid = matcher.group(2);
                    // Uses S for a sell item and R for a rent item.
                    String objind = isSell ? "S" : "R";
                    Intent intent = new Intent(this, isSell ? SellItemDetailActivity3.class : RentItemDetailActivity3.class);
                    intent.putExtra("hid", this.convertCategory(hid));
                    intent.putExtra("objind", objind);

                    String from = matcher.group(3);
                    // Optional groups that did not match are null, which isEmpty treats as empty,
                    // so no extra is added.
                    if (!StringUtils.isEmpty(from)) {
                        intent.putExtra("fromType", from);
                    }

                    String fromId = matcher.group(4);
                    if (!StringUtils.isEmpty(fromId)) {
                        intent.putExtra("fromId", fromId);
                    }

                    // Sell details pass this screen as the page-info provider and rent details
                    // pass null. In both cases the redirect dialog may take over first.
                    if (isSell) {
                        this.startActivityWithInfo(intent, this);
                    } else {
                        this.startActivityWithInfo(intent, null);
                    }
                } else {
                    // A null intent means the URL is not a search list URL.
                    Intent intent = SellSearchActivity3.createIntent(this.getContext(), url, null);

                    if (intent != null) {
                        IActivityInfoProvider.SearchListActivityPageInfo topSearchListPage =
                                (IActivityInfoProvider.SearchListActivityPageInfo) this.findPageInfo(ActivityPageInfo.ActivityName.searchList);

                        if (topSearchListPage != null) { // 曾經出現過搜尋頁
                            // This applies only when a search list page was recorded before and
                            // the current WebView entry is the first one. If containsPageInfo
                            // already knows the same search, the screen does not open it again; it
                            // shows the redirect dialog or finishes.
                            if (currentIndex == 0) {
                                SrchMgr.ConditionData conditionData = SrchMgr.fromUrl(url);

                                if (conditionData != null) {
                                    IActivityInfoProvider.SearchListActivityPageInfo info = new IActivityInfoProvider.SearchListActivityPageInfo("S", conditionData, true);
                                    if (containsPageInfo(info)) {
                                        if (this.handleRedirectBack()) {
                                            return true;
                                        }
                                        this.finish();
                                        return true;
                                    }
                                }
                            }
                        }

                        this.startActivityWithInfo(intent, this);
                    } else {
                        try {
                            // A malformed URL throws, the exception is ignored, and the URL falls
                            // through to the in-app page handling below.
                            URL URL = new URL(url);
                            if (UrlUtils.isOwnHost(URL.getHost()) &&
                                    url.matches("https?://.+?/favorite/list/community.*")) {

                                if (this.handleRedirectBack()) {
                                    return true;
                                }
                                // An own-host /favorite/list/community URL opens favorites through
                                // activityAdapter, unless the redirect dialog shows first.
                                this.activityAdapter.openFavoriteCommunity();
                                return true;
                            }
                        } catch (Exception e) {
                        }

                        // When no entry is recorded at the current index, pageHistory stays
                        // unchanged and only currentPageInfo moves.
                        if (null != currentPageInfo) {
                            // currentPageInfo 代表網頁觸發網址後，原網頁的位置
                            if (currentPageInfo.equals(wvInfo)) {
                                if (this.webView.canGoBack()) {
                                    this.webView.goBack();
                                } else {
                                    this.finish();
                                }
                                return true;
                            }

                            // Only the single entry at currentIndex + 1 is removed, even when more
                            // entries follow it.
                            if (this.pageHistory.size() - 1 >= currentIndex + 1) {
                                // 觸發網址後有的頁面位置大於觸發位置 + 1 時，裁減掉空出來的位置
                                this.pageHistory.remove(currentIndex + 1);
                            }
                            // 將觸發後的頁面新增到 activity 頁面位置
                            this.pageHistory.add(wvInfo);
                        }
                        // 將目前頁面記錄至 currentPageInfo 中
                        this.currentPageInfo = wvInfo;

                        // The only false return: the WebView loads this URL itself.
                        return false;
                    }
                }
            }
        }

        // Every branch that starts an activity, searches or shares ends here with true.
        return true;
    }

    public void dumpHtml() {
        // Wraps the inner markup of the html element in '<head>' tags and sends it to the 'outstr'
        // interface, which exists only in debug mode.
        this.webView.loadUrl("javascript:window.outstr.onout('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    /**
     * With N as the string resource, version 1.2, install id abc and member id 42, the result is
     * 'N/1.2 (abc; 42)'. When isUseLocation is true it becomes 'notch N/1.2 (abc; 42)'. The
     * closing parenthesis is added last, so the member id lands inside it.
     */
    public String buildUserAgentSuffix() {
        String ua = String.format(
                "%s/%s (%s",
                this.getString(2131952497),
                getVersionName(),
                InstallIdStore.getInstallId(this)
        );

        if (this.isUseLocation()) {
            ua = String.format("notch %s", ua);
        }

        Member member = this.getCurrentMember();
        return String.format("%s)",
                member != null ? String.format("%s; %d", ua, member.getId()) : ua
        );
    }

    public void setupToolbar(ViewGroup parent) {
        // Inflating into parent attaches the toolbar layout to it, and ToolbarController then
        // wraps that same parent.
        getLayoutInflater()
                .inflate(2131558429, parent);

        // The bar starts hidden. Its back button goes through clearCache, just like the system
        // back key.
        this.toolbar = new ToolbarController(parent)
                .setTitle(this.resolveTitle())
                .setBarVisibility(View.GONE)
                .setBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearCache();
                    }
                });
    }

    public void setupLayout() {
        // init layout
        LinearLayout layout = new LinearLayout(this);

        layout.setBackgroundColor(getResources().getColor(android.R.color.white));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // The toolbar is added before the web view, so it sits above the web view in the vertical
        // layout.
        this.setContentView(layout);
        this.setupToolbar(layout);

        this.setupWebView(layout);
        ViewUtils.watchKeyboardVisibility(WvActivity.this, new ViewUtils.KeyboardListener() {
            public int lastHeight = 0;

            @Override
            public void onHeightChanged(int newHeight) {
                this.lastHeight = newHeight;
                // The web view height becomes getAdapterCount() minus the reported height; for
                // example, 1800 and 700 give 1100.
                int adapterHeight = getAdapterCount();
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        adapterHeight - newHeight
                ));
            }

            @Override
            public void onKeyboardHidden() {
                // Restores the web view to full height once the keyboard is hidden.
                webView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                ));
            }
        });
    }

    public void setupWebView(ViewGroup parent) {
        // init webView
        this.webView = new AdvancedWebView(this);
        WebSettings setting = this.webView.getSettings();
        // Remote debugging follows isDebugBuild, not isDebugEnabled.
        WebView.setWebContentsDebuggingEnabled(isDebugBuild());
        NativeJsBridge nativeJsBridge = new NativeJsBridge(getContext());
        // Page scripts reach the two bridges as window.CallAppNative and
        // window.CallAppSendGAEvent.
        webView.addJavascriptInterface(nativeJsBridge,
                "CallAppNative");
        webView.addJavascriptInterface(new JsAnalyticsBridge(this),
                "CallAppSendGAEvent");

        // The suffix is appended to the default user agent, separated by one space.
        setting.setUserAgentString(
                String.format("%s %s", setting.getUserAgentString(),
                        buildUserAgentSuffix())
        );

        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        LOG.debug("ua: " + setting.getUserAgentString());

        this.webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        this.webView.setListener(this, new WebViewHelper.WebViewListener() {
            @Override
            public long getTimeout() {
                return getTimeoutMillis();
            }

            // backClose is recomputed from every URL that starts, so it holds only while the
            // current page ends in /backClose.
            public void checkBackClose(String url) {
                Pattern pattern = Pattern.compile("/backClose$");
                Matcher matcher = pattern.matcher(url);
                backClose = matcher.find();
            }

            @Override
            public void onPageError(int errorCode, String description, String fallbackUrl) {
                super.onPageError(errorCode, description, fallbackUrl);
                LOG.warn(String.format("sc: %d, desc: %s, url: %s", errorCode, description, fallbackUrl));
                dismissProgress();

                // With error pages enabled, errors whose URL differs from the main page URL are
                // only logged. An error on the main page hides the web view and cancels requests.
                if (shouldShowErrorPage()) {
                    if (!fallbackUrl.equals(webView.getUrl())) {
                        LOG.warn(String.format("ignore the resource error: %s", fallbackUrl));
                        return;
                    }

                    webView.setVisibility(View.GONE);
                    cancelRequests();
                }
            }

            @Override
            public void onPageFinished(String url) {
                LOG.debug("shouldOverrideUrlLoading url2: " + url);
                super.onPageFinished(url);

                // Skipped while a navigation that went through the override has not yet reached
                // onPageStarted.
                if (WvActivity.this.urlLoading) {
                    return;
                }

                if (isDebugEnabled()) {
                    dumpHtml();
                }

                dismissProgress();

                // A page that finishes on a close URL closes the screen, unless isCloseUrl showed
                // the redirect dialog.
                if (WvActivity.this.isCloseUrl(url)) {
                    closeActivity();
                    return;
                }

                onPageFinishedLog(url);
            }

            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                super.onPageStarted(url, favicon);

                checkBackClose(url);

                urlLoading = false;

                // When shouldStartLoading returns false, the load stops and the progress shown by
                // the override is removed.
                if (false == shouldStartLoading(url)) {
                    webView.stopLoading();
                    dismissProgress();
                    return;
                }

                showProgress("資料讀取中");
            }
        });

        this.webView.setWebChromeClient(new WebViewHelper.DialogWebChromeClient());
        this.webView.setWebViewClient(new WebViewHelper.RefererWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // toolbar exists by this point, because setupToolbar runs before setupWebView.
                if (sameWebTitle) {
                    toolbar.setTitle(view.getTitle());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LOG.debug("shouldOverrideUrlLoading url: " + url);

                // handleUrlOverride runs first; only the URLs it leaves to the WebView reach the
                // market and tel checks.
                if (handleUrlOverride(view, url)) {
                    dismissProgress();
                    return true;
                }

                if (null != url) {
                    if (url.matches("^market://.+")) {
                        dismissProgress();
                        // Goes through this class's startActivity, so the redirect dialog can
                        // replace it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                    Pattern pattern = Pattern.compile("^tel:(.+)");
                    Matcher matcher = pattern.matcher(url);

                    if (matcher.matches()) {
                        dismissProgress();
                        // The number after tel: is shown as a one-item list, so 'tel:0212345678'
                        // shows '0212345678'.
                        showListMessage(Collections.singletonList(matcher.group(1)));
                        return true;
                    }
                }

                showProgress("資料讀取中");
                // Marks the navigation so that onPageFinished stays quiet until onPageStarted
                // resets the flag.
                urlLoading = true;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        if (isDebugEnabled()) {
            // HTML dumping needs the 'outstr' interface and JavaScript, and both are enabled only
            // here, together.
            this.webView.addJavascriptInterface(new JsImpl(), "outstr");
            setting.setJavaScriptEnabled(true);
            setting.setDomStorageEnabled(true);
        }

        parent.addView(this.webView);
    }

    public boolean isNavEnabled() {
        return this.navEnabled;
    }

    @Override
    public void resetPaging() {
        // The condition short-circuits. With navigation disabled and allowBackNavigation false,
        // back does nothing. Otherwise shouldFinishOnBack may step back in the WebView or show the
        // dialog, and the base class runs only when it returns true.
        if ((this.isNavEnabled() || this.allowBackNavigation()) && this.shouldFinishOnBack()) {
            super.resetPaging();
        }
    }

    /**
     * Returned to the WebView listener through getTimeout.
     */
    public long getTimeoutMillis() {
        return 15300;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; every back press goes through clearCache and then
        // resetPaging.
        clearCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built first because onNewIntent uses toolbar and webView.
        setupLayout();
        onNewIntent(this.getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so that getIntent returns the new one.
        this.setIntent(intent);
        Bundle bundle = this.getIntent().getExtras();
        // An intent with no extras or no 'loc' closes the screen.
        if (bundle == null || !bundle.containsKey("loc")) {
            this.finish();
            return;
        }

        this.url = bundle.getString("loc");
        if (!StringUtils.isEmpty(this.url) && !this.url.matches("^https?://.+")) {
            this.url = String.format("http://%s", this.url).trim();
        }
        this.title = bundle.getString("tit");
        // nav defaults to true when the extra is absent.
        this.navEnabled = bundle.getBoolean("nav", true) && !isFullScreen();
        this.toolbar.setTitle(this.resolveTitle());
        this.toolbar.setPanelVisibility(View.VISIBLE);

        if (!isNavEnabled()) {
            this.toolbar.resetPanel();
        }

        String act = bundle.getString("act");

        // Set only when the key is present, so an earlier value carries over.
        if (bundle.keySet().contains("same_web_title")) {
            sameWebTitle = bundle.getBoolean("same_web_title", false);
        }

        Map ext = bundle.containsKey("ext") ? (Map) bundle.getSerializable("ext") : null;
        // True when isNotLoggedIn returns false; in that case the main page intent below gets
        // CLEAR_TOP and SINGLE_TOP.
        boolean isAppRunning = !this.isNotLoggedIn();

        // With backto_mainpage_open, the screen hides and hands the same values to
        // MainPageActivity, using the normalized URL from before act is resolved. It then
        // finishes, even if the redirect dialog blocked startActivity.
        if (bundle.containsKey("backto_mainpage_open")) {
            this.setVisible(false);
            IntentInfo backToMainIntentInfo = new IntentInfo(url, act,
                    title, navEnabled, ext, sameWebTitle);
            Intent backToMainIntent = MainPageActivity.createBackToMainIntent(
                    this,
                    backToMainIntentInfo
            );
            if (isAppRunning) {
                backToMainIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
            }

            this.startActivity(backToMainIntent);
            this.finish();

            return;
        }

        if (null != act) {
            // A non-null act replaces the loc URL with getUrl(act, ext).
            this.url = this.getUrl(act, ext);
        }

        // Checked after the URL is resolved. The login screen starts through startActivity, so the
        // redirect dialog may show instead, and the screen finishes either way.
        if (requiresLogin() && getCurrentMember() == null) {
            this.startActivity(new Intent(this, MemLoginActivity.class));
            this.finish();
            return;
        }

        if (this.webView == null) {
            return;
        }

        LOG.debug(String.format("url: %s", url));
        this.showProgress("資料讀取中");
        this.loadPage(url);
    }



    @Override
    public void startActivityWithInfo(Intent intent, IActivityInfoProvider currentPageProvider) {
        // The redirect dialog takes precedence, and its button later starts the login intent
        // rather than this one.
        if (showRedirectDialog(currentPageProvider, false))
            return;
        super.startActivityWithInfo(intent, currentPageProvider);
    }

    @Override
    public void startActivity(Intent intent) {
        // Any startActivity from this screen is dropped when the redirect dialog shows.
        if (this.handleRedirectBack()) {
            return;
        }

        super.startActivity(intent);
    }
}
