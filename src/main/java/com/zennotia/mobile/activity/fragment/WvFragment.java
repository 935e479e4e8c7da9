/*
 * Hosts a page in an AdvancedWebView inside a SwipeRefreshLayout under a toolbar, and turns
 * selected link URLs into native screens. onCreateView builds the view once and, after the first
 * layout pass, loads buildUrl(baseUrl, urlParams) if the host reports a signed-in member.
 * onPageSelected reloads that page when its tab is shown again. needsLoad decides how loading
 * appears: while it is set, showMessage spins the pull-to-refresh indicator, and stopLoading
 * clears the flag and hides the indicator. navigating marks a navigation the client let through,
 * so that a stale onPageFinished is ignored.
 */
package com.zennotia.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.InstallIdStore;
import app.browser.WebViewHelper;

import com.zennotia.mobile.activity.RentItemDetailActivity3;
import com.zennotia.mobile.activity.RentSearchActivity2;
import com.zennotia.mobile.activity.SellItemDetailActivity3;
import com.zennotia.mobile.activity.SellSearchActivity3;
import com.zennotia.mobile.activity.WvActivity;
import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.ui.ToolbarController;

import im.delight.android.webview.AdvancedWebView;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.apache.commons.lang3.StringUtils;

public class WvFragment extends BaseFragment {
    /**
     * Bound to WvFragment.class, unlike the inherited log, which is named after the runtime
     * subclass.
     */
    public final Logger log2 = LoggerFactory.getLogger(WvFragment.class);

    /**
     * True from construction until the first stopLoading; onPageSelected sets it again before each
     * reload.
     */
    public boolean needsLoad = true;
    /**
     * Created on the thread that constructs the fragment. JsImpl posts bridge calls here so
     * onJsOutput runs on that thread.
     */
    public Handler handler = new Handler();
    public String emptyMessage;
    public View rootView;
    public String baseUrl;
    public Map urlParams;
    public ToolbarController statusBar;
    public AdvancedWebView webView;
    public String loadedUrl;
    /**
     * Set only after onCreateView's posted load attempt has run; before that, onPageSelected drops
     * its reload.
     */
    public boolean viewReady;
    /**
     * Set just before a navigation is handed to the WebView client and cleared in onPageStarted.
     */
    public boolean navigating;

    public SwipeRefreshLayout swipeRefresh;

    /**
     * A null or empty emptyMessage falls back to a string resource. The result becomes the toolbar
     * title in buildHeader.
     */
    public String getEmptyMessage() {
        if (StringUtils.isEmpty(emptyMessage)) {
            return getString(2131951655);
        } else {
            return emptyMessage;
        }
    }

    public void onClose() {
    }

    public String extractMatch(String regex, String content) {
        return WebViewHelper.firstGroup(regex, content);
    }

    /**
     * Decodes as UTF-8. Any exception is logged and null is returned instead.
     */
    public String urlDecode(String from) {
        try {
            return URLDecoder.decode(from, "utf-8");
        } catch (Exception e) {
            log2.warn(e.getMessage());
        }
        return null;
    }

    @Override
    public void stopLoading() {
        // needsLoad is cleared first, so later showMessage calls go to the host's progress display
        // instead of the spinner.
        needsLoad = false;
        setRefreshingDelayed(false);
        super.stopLoading();
    }

    public boolean shouldRetryOnError() {
        return true;
    }

    public String getErrorHtml() {
        return buildErrorHtml(null);
    }

    /**
     * The doubled percent sign is the String.format escape for a literal 100% height. A null code
     * falls back to a string resource, and an empty string is returned while detached.
     */
    public String buildErrorHtml(String code) {
        final Context context = getActivity();
        if (context == null) {
            return "";
        }

        return String.format("<div style='display:flex;align-items:center;height:100%%;" +
                "justify-content:center;'><p>%s</p></div>", code == null ? context.getString(2131952195) : code);
    }

    public void onLoadError() {
    }

    /**
     * When a subclass returns true, JavaScript, DOM storage and the outstr bridge are enabled, and
     * the page HTML is pulled after each finished load.
     */
    public boolean isJsEnabled() {
        return false;
    }

    public void loadUrl(String naUrl) {
        webView.loadUrl(naUrl);
    }

    /**
     * Page JavaScript calls onout on a WebView background thread. Posting to handler moves
     * onJsOutput onto the fragment's thread.
     */
    public class JsImpl {
        @JavascriptInterface
        public void onout(final String html) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onJsOutput(html);
                }
            });
        }
    }

    public void onJsOutput(String html) {
    }

    public void onPageLoaded(String url2) {
    }

    public boolean shouldLoadPage(String naUrl) {
        return true;
    }

    /**
     * Checks run in a fixed order and the first match wins. Returning true consumes the URL. Most
     * branches also return true without acting while isLoading() reports a repeated tap.
     */
    public boolean handleUrl(WebView view, String url) {
        if (url.matches(".+?/close$")) {
            onClose();
            return true;
        }

        // links to other sites are handed to the host activity
        String domain = extractMatch("s?://(.+?)/.*", url);
        // A null domain falls through to the later checks. Hosts matching the pattern (the bare
        // domain or any subdomain, under .tw or .com.tw) stay in the WebView unless a later rule
        // matches.
        if (domain != null && !domain.matches("(?:.+?\\.)?rakuya(?:\\.com)?\\.tw$")) {
            if (isLoading()) {
                return true;
            }
            openUrl(url);
            return true;
        }

        // The desc group is greedy and runs to the end of the URL. For
        // ".../share?t=a&desc=hi%20x&y=1" it captures "hi%20x&y=1", which decodes to "hi x&y=1".
        String desc = extractMatch("/share\\?.*?&?desc=(.*)&?", url);
        if (desc != null) {
            if (isLoading()) {
                return true;
            }
            showErrorText(urlDecode(desc));
            return true;
        }

        if (url.matches(".+?/sell/result$")) {
            if (isLoading()) {
                return true;
            }
            final Activity activity = getActivity();
            if (activity != null) {
                startActivity(new Intent(activity, SellSearchActivity3.class));
            }
            return true;
        }

        if (url.matches(".+?/search/rent_search$")) {
            if (isLoading()) {
                return true;
            }
            final Activity activity = getActivity();
            if (activity != null) {
                startActivity(new Intent(activity, RentSearchActivity2.class));
            }
            return true;
        }

        // The "/info" form is tried first, then the plain form. For a URL ending in
        // "sell_item/info?ehid=abc&from=list&from_id=9", group 1 is "sell", group 2 "abc", group 3
        // "list" and group 4 "9". from and from_id are optional but must follow ehid in that
        // order.
        Pattern pattern = Pattern.compile("(sell|rent|nc)_item/info\\?ehid=([^&]+)(?:&from=([^&]+))?(?:&from_id=([^&]+))?");
        Matcher matcher = pattern.matcher(url);

        boolean found = matcher.find();
        if (!found) {
            pattern = Pattern.compile("(sell|rent|nc)_item\\?ehid=([^&]+)(?:&from=([^&]+))?(?:&from_id=([^&]+))?");
            matcher = pattern.matcher(url);
            found = matcher.find();
        }
        if (found) {
            if (isLoading()) {
                return true;
            }

            final Activity activity = getActivity();
            if (activity != null) {
                // nc items reopen the same URL in WvActivity with request code 7. Sell and rent
                // items open their native detail screen with code 6, objind "S" or "R", and the
                // ehid passed through resolveString.
                if (matcher.group(1).equals("nc")) {
                    Intent intent = new Intent(getActivity(), WvActivity.class);
                    intent.putExtra("loc", url);
                    intent.putExtra("nav", true);
                    intent.putExtra("same_web_title", true);
                    startActivityForResult(intent, 7);
                } else {
                    boolean isSell = matcher.group(1).equals("sell");
                    onItemOpened(isSell ? "S" : "R");
                    Intent intent = new Intent(activity, isSell ? SellItemDetailActivity3.class : RentItemDetailActivity3.class);
                    intent.putExtra("hid", resolveString(matcher.group(2)));
                    intent.putExtra("objind", isSell ? "S" : "R");
                    intent.putExtra("fromType", urlDecode(matcher.group(3)));
                    String from_type = urlDecode(matcher.group(3));
                    if (!StringUtils.isEmpty(from_type)) {
                        intent.putExtra("fromType", from_type);
                    }

                    String from_id = matcher.group(4);
                    if (!StringUtils.isEmpty(from_id)) {
                        intent.putExtra("fromId", from_id);
                    }

                    startActivityForResult(intent, 6);
                }
            }

            return true;
        }


        // The name group is not optional here, so a community link needs both zipcode and name.
        // This branch has no isLoading guard and starts without a result code.
        pattern = Pattern.compile("/community/info\\?zipcode=([^&]+)(?:&name=([^&]+))");
        matcher = pattern.matcher(url);
        found = matcher.find();
        if (found) {
            Intent intent = new Intent(getActivity(), WvActivity.class);
            intent.putExtra("loc", url);
            intent.putExtra("nav", true);
            intent.putExtra("same_web_title", true);
            startActivity(intent);
            return true;
        }

        // False lets the WebView client treat the URL as an ordinary navigation.
        return false;
    }

    public void onItemOpened(String objInd) {
    }

    public void extractHtml() {
        // Serialises the html element's innerHTML wrapped in head tags and hands it to the outstr
        // bridge. This works only when isJsEnabled registered that bridge.
        loadUrl("javascript:window.outstr.onout('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
    }

    public String buildUserAgent() {
        // Example: with app name A, version 1.2, install id X, notch on and member id 42, the
        // result is "notch A/1.2 (X; 42)". With no member, the "; id" part is left out.
        final String s = String.format("%s/%s (%s", getString(2131952497), getVersionName(), InstallIdStore.getInstallId(getContext()));
        final String s2 = isNotch() ? String.format("notch %s", s) : s;
        Member member = getMember();
        return String.format("%s)", member == null ? s2 : String.format("%s; %d", s2, member.getId()));
    }

    public void buildHeader(ViewGroup body) {
        // The layout is inflated into body before ToolbarController is built on it; adjustLayout
        // later works on the same views.
        getLayoutInflater().inflate(2131558429, body);

        statusBar = new ToolbarController(body)
                .setTitle(getEmptyMessage())
                .setBarVisibility(View.GONE);

        statusBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
    }

    public void buildWebView(ViewGroup body) {
        final Context context = getContext();
        webView = new AdvancedWebView(context);
        final WebSettings settings = webView.getSettings();
        // The custom token is appended after the WebView's default user agent instead of replacing
        // it.
        settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(), buildUserAgent()));

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setListener(this, null);
        webView.setListener(this, new WebViewHelper.WebViewListener() {
            @Override
            public long getTimeout() {
                return WvFragment.this.getTimeout();
            }

            public boolean isCloseUrl(String url) {
                boolean isClose = Pattern.compile("/mobile-web/close$")
                        .matcher(url)
                        .find();
                if (!isClose) {
                    isClose = Pattern.compile("/close$")
                            .matcher(url)
                            .find();
                }
                return isClose;
            }

            @Override
            public void onPageError(int sc, String desc, String url) {
                super.onPageError(sc, desc, url);
                // stopLoading runs before the retry decision, so the spinner is hidden even when
                // the error is ignored.
                log2.warn(String.format("sc: %d, desc: %s, url: %s", sc, desc, url));
                stopLoading();
                if (shouldRetryOnError()) {
                    // Disconnect and timeout errors always show the error page. Other errors
                    // replace the page only when the failing URL is the WebView's current page, so
                    // failures of sub-resources are only logged.
                    if (!desc.matches(".*(?:ERR_INTERNET_DISCONNECTED|ERR_TIMED_OUT)")) {
                        if (!url.equals(WvFragment.this.webView.getUrl())) {
                            log2.warn(String.format("ignore the resource error: %s", url));
                            return;
                        }
                    }

                    webView.loadHtml(getErrorHtml());
                    onLoadError();
                }
            }

            @Override
            public void onPageFinished(String url) {
                log2.debug("shouldOverrideUrlLoading url2: " + url);
                super.onPageFinished(url);

                // A finish that arrives after a navigation was let through, but before the new
                // page starts, belongs to the old page and is skipped.
                if (navigating) {
                    return;
                }

                // HTML is pulled before stopLoading and before the close or loaded hooks run.
                if (isJsEnabled()) {
                    extractHtml();
                }

                stopLoading();
                if (isCloseUrl(url)) {
                    onClose();
                } else {
                    onPageLoaded(url);
                }
            }

            @Override
            public void onPageStarted(String url, Bitmap favicon) {
                super.onPageStarted(url, favicon);
                // A new page has started, so any pending navigation is settled. shouldLoadPage
                // returning false aborts the load and clears the loading UI.
                navigating = false;
                if (!shouldLoadPage(url)) {
                    webView.stopLoading();
                    stopLoading();
                    return;
                }

                showMessage("資料讀取中");
            }
        });
        webView.setWebChromeClient(new WebViewHelper.DialogWebChromeClient());

        webView.setWebViewClient(new WebViewHelper.RefererWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log2.debug("shouldOverrideUrlLoading url: " + url);
                if (handleUrl(view, url)) {
                    stopLoading();
                    return true;
                }

                if ((url != null)) {
                    // market links leave the WebView and go to a system ACTION_VIEW intent.
                    if (url.matches("^market://.+")) {
                        stopLoading();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                    Pattern patternTel = Pattern.compile("^tel:(.+)");
                    Matcher matcherTel = patternTel.matcher(url);
                    if (matcherTel.matches()) {
                        stopLoading();
                        // The phone number after "tel:" is passed to the host as a one-item list
                        // instead of being dialled here.
                        showListMessage(Arrays.asList(matcherTel.group(1)));
                        return true;
                    }
                }

                showMessage("資料讀取中");
                // Set before delegating, so the old page's onPageFinished is ignored until
                // onPageStarted clears the flag.
                navigating = true;
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        if (isJsEnabled()) {
            // The bridge name must match window.outstr in extractHtml.
            webView.addJavascriptInterface(new JsImpl(), "outstr");
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefresh = new SwipeRefreshLayout(getContext());
        // Disabled so the user cannot pull to refresh; the layout serves only as a loading
        // indicator.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeRefresh.addView(webView);

        body.addView(swipeRefresh);
    }

    /**
     * Showing is posted with no delay, and hiding is posted after 334 ms, so brief loads still
     * flash the spinner. If swipeRefresh is not built yet, the failure is logged.
     */
    public void setRefreshingDelayed(final boolean refreshing) {
        try {
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(refreshing);
                }
            }, refreshing ? 0 : 334);
        } catch (Exception e) {
            log2.warn(e.getMessage());
        }
    }

    /**
     * Supplied to the web view listener's getTimeout; subclasses may override it.
     */
    public long getTimeout() {
        return 15300;
    }

    @Override
    public void onPageSelected(int position) {//當Tab頁顯示時
        log2.debug(String.format("onPageSelected callback: %d", position));

        // Before onCreateView's posted load has run, that load will fetch the page, so this call
        // is dropped to avoid loading twice.
        if (!viewReady) {
            log2.debug("yield to onCreateView load, drop");
            return;
        }

        log2.warn("need reload page");
        needsLoad = true;

        // Reloads only for a signed-in member with a non-empty baseUrl. loadedUrl records what was
        // requested.
        if (canLoadPage() && !StringUtils.isEmpty(baseUrl)) {
            loadedUrl = buildUrl(baseUrl, urlParams);
            loadUrl(loadedUrl);
        }
    }

    @Override
    public void showMessage(String v) {
        // While needsLoad is set, the spinner is shown instead and the message text is not used.
        if ( needsLoad ) {
            setRefreshingDelayed(true);
            return;
        }

        super.showMessage(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree is built only once and reused whenever the fragment's view is recreated,
        // so the WebView keeps its page.
        if (rootView == null) {
            LinearLayout body = new LinearLayout(getActivity());
            body.setOrientation(LinearLayout.VERTICAL);
            body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            buildHeader(body);
            // Runs after buildHeader so the toolbar views already exist in body.
            adjustLayout(body);
            buildWebView(body);

            rootView = body;

            // The first load waits until body has been laid out. viewReady becomes true even when
            // the member is not signed in, so later tab selections can still load the page.
            body.post(new Runnable() {
                @Override
                public void run() {
                    if (canLoadPage()) {
                        loadedUrl = buildUrl(baseUrl, urlParams);
                        loadUrl(loadedUrl);
                    }
                    viewReady = true;
                }
            });
        }

        return rootView;
    }

}
