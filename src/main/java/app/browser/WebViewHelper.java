package app.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.delight.android.webview.AdvancedWebView;

/**
 * Pieces shared by the app's web views (WvActivity, WvFragment, InputRule).
 */
public class WebViewHelper {

    /**
     * The first capturing group of the first match of regex in text, or null when there is no
     * match, no group, or either argument is null. E.g. "s?://(.+?)/.*" on "https://a.b/c" gives
     * "a.b".
     */
    public static String firstGroup(String regex, String text) {
        if (regex == null || text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (matcher.find() && matcher.groupCount() >= 1) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Page listener for AdvancedWebView with a load timeout: a page that has started and neither
     * finished nor failed within getTimeout() milliseconds is reported through onPageError with
     * WebViewClient.ERROR_TIMEOUT and "net::ERR_TIMED_OUT". Subclasses that override the page
     * callbacks call super so the timer is kept.
     */
    public abstract static class WebViewListener implements AdvancedWebView.Listener {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable timeoutTask;
        private String loadingUrl;

        /**
         * Milliseconds a page may take from start to finish; zero or less means no limit.
         */
        public abstract long getTimeout();

        @Override
        public void onPageStarted(final String url, Bitmap favicon) {
            cancelTimeout();
            loadingUrl = url;
            long timeout = getTimeout();
            if (timeout > 0) {
                timeoutTask = new Runnable() {
                    @Override
                    public void run() {
                        timeoutTask = null;
                        loadingUrl = null;
                        onPageError(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT", url);
                    }
                };
                handler.postDelayed(timeoutTask, timeout);
            }
        }

        @Override
        public void onPageFinished(String url) {
            cancelTimeout();
        }

        /**
         * An error of the page being loaded stops its timer; errors of other resources leave it.
         */
        @Override
        public void onPageError(int errorCode, String description, String failingUrl) {
            if (loadingUrl != null && loadingUrl.equals(failingUrl)) {
                cancelTimeout();
            }
        }

        private void cancelTimeout() {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            loadingUrl = null;
        }
    }

    /**
     * Shows the page's alert() and confirm() as dialogs of the hosting activity. Without a live
     * activity the WebView's default handling is used.
     */
    public static class DialogWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Activity activity = findActivity(view.getContext());
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.confirm();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            Activity activity = findActivity(view.getContext());
            if (activity == null || activity.isFinishing()) {
                return false;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .show();
            return true;
        }

        private static Activity findActivity(Context context) {
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }

    /**
     * Loads followed http(s) links in the same WebView and sends the current page as the Referer
     * header, which a plain WebView navigation leaves out. Other schemes are left to the WebView.
     */
    public static class RefererWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                return false;
            }
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || !url.matches("(?i)^https?://.+")) {
                return false;
            }
            Map<String, String> headers = new HashMap<>();
            String referer = view.getUrl();
            if (referer != null && referer.matches("(?i)^https?://.+")) {
                headers.put("Referer", referer);
            }
            view.loadUrl(url, headers);
            return true;
        }
    }
}
