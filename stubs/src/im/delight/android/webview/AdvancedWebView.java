// Stand-in for im.delight.android.webview.AdvancedWebView (Android-AdvancedWebView, not served here): a
// WebView that reports page starts, finishes and load errors to a Listener, while still passing every
// event to the WebViewClient the app sets.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class AdvancedWebView extends WebView {

    /**
     * The library's Listener also has onDownloadRequested and onExternalPageRequest, which this
     * stub neither declares nor calls.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);
    }

    private Listener listener;
    private WeakReference<Activity> activity;
    private WeakReference<Fragment> fragment;
    private WebViewClient customClient = new WebViewClient();

    public AdvancedWebView(Context context) {
        // This stub keeps WebView's default settings, unlike the library, whose setup also turns
        // on JavaScript and DOM storage.
        super(context);
        super.setWebViewClient(new ForwardingClient());
    }

    /** Events reach the listener only while the activity is not finishing. */
    public void setListener(Activity activity, Listener listener) {
        this.activity = new WeakReference<>(activity);
        this.fragment = null;
        this.listener = listener;
    }

    /** Events reach the listener only while the fragment is added to its activity. */
    public void setListener(Fragment fragment, Listener listener) {
        this.fragment = new WeakReference<>(fragment);
        this.activity = null;
        this.listener = listener;
    }

    public void loadHtml(String html) {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        customClient = client == null ? new WebViewClient() : client;
    }

    private Listener liveListener() {
        if (listener == null) {
            return null;
        }
        if (activity != null) {
            Activity a = activity.get();
            return a != null && !a.isFinishing() ? listener : null;
        }
        if (fragment != null) {
            Fragment f = fragment.get();
            return f != null && f.isAdded() ? listener : null;
        }
        return listener;
    }

    private class ForwardingClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Listener l = liveListener();
            if (l != null) {
                l.onPageStarted(url, favicon);
            }
            customClient.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Listener l = liveListener();
            if (l != null) {
                l.onPageFinished(url);
            }
            customClient.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Listener l = liveListener();
            if (l != null) {
                l.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
                        request.getUrl().toString());
            }
            customClient.onReceivedError(view, request, error);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // only reached on platforms older than the request-based callback above
            Listener l = liveListener();
            if (l != null) {
                l.onPageError(errorCode, description, failingUrl);
            }
            customClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return customClient.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return customClient.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return customClient.shouldInterceptRequest(view, request);
        }
    }
}
