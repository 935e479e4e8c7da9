/*
 * Runs the member signup flow in a web page and closes itself with a result once the page reaches
 * a completion URL, or as soon as navigation heads to a Google OAuth or Facebook login URL.
 * onNewIntent sets the identRegister or smsRequest flag from the intent extras. Those flags, and
 * then a title scraped from the dumped HTML, decide what resolveTitle shows. Every exit with data
 * goes through finishWithResult, which returns RESULT_OK with an optional "auth" provider and an
 * optional "t" value.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.os.BaseBundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class MemSignupActivity extends WvActivity {

    public static final String EXTRA_ACTION_SMS = "reqSms";
    public static final String EXTRA_ACTION_IDENT = "regIdent";
    public final String title = "補填資料";
    public boolean completed;
    public boolean smsRequest;
    public boolean identRegister;

    /**
     * Precedence is smsRequest, then identRegister, then the scraped pageTitle, with a fixed label
     * when pageTitle is null or empty.
     */
    public String resolveTitle() {
        if (smsRequest) {
            return "手機驗證";
        }

        if (identRegister) {
            return title;
        }

        if (StringUtils.isEmpty(pageTitle)) {
            return "選擇會員身分";
        }

        return pageTitle;
    }

    @Override
    public String getPageTitle() {
        return resolveTitle();
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void onHtmlDumped(String url) {
        // Outside identity registration, the text between an element with class="modal-title" and
        // its next closing tag is taken from the string passed in. A null match leaves the current
        // title alone.
        String title = identRegister ? this.title : matchFirstGroup("class=\"modal-title\"[\\r\\n\\s]*?>(.*?)</", url);
        if (title == null) return;
        pageTitle = title;
        updateTitle();

    }

    @Override
    public void onPageFinishedLog(String url) {
        hideNavbar();

        // Matches URLs ending in "/complete", optionally followed by "?t=value". For example,
        // ".../complete?t=abc" captures "abc", while ".../complete" leaves group 1 null.
        Matcher m = Pattern.compile("/complete\\??(?:t=(.+))?$").matcher(url);
        if (!m.find()) return;
        // Set before finishing so that resetPaging treats any later back navigation as a completed
        // signup.
        completed = true;
        String t = decodeUrl(m.group(1));
        LOG.debug(String.format("t: %s", t));
        finishWithResult("zennotia", t);
    }

    @Override
    public boolean shouldStartLoading(String url) {
        // Returning false keeps the WebView from loading these URLs. Google is checked first, so a
        // URL matching both patterns reports "google".
        if (isGoogleOauthUrl(url)) {
            finishWithProvider("google");
            return false;
        }

        if (isFacebookLoginUrl(url)) {
            finishWithProvider("fb");
            return false;
        }

        return true;
    }

    @Override
    public void resetPaging() {
        LOG.debug("onBack:  + viaFin: " + completed);
        // Unless signup completed, the activity closes without calling setResult, so the caller
        // gets Android's default RESULT_CANCELED.
        if (completed) {
            finishOk();
            return;
        }

        closeWithoutResult();
    }

    public void hideNavbar() {
        // Hides only the first element with class "navbar". If there is none, the script throws
        // inside the page and nothing is hidden.
        String js = "javascript:(function() { document.getElementsByClassName('navbar')[0].style.visibility=\"hidden\"; })()";
        loadPage(js);
    }

    public boolean isFacebookLoginUrl(String url) {
        return url.matches(".+facebook.*?login.+");
    }

    public boolean isGoogleOauthUrl(String url) {
        return url.matches(".+google.*?oauth.+");
    }

    public void finishWithProvider(String provider) {
        finishWithResult(provider, null);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only clears the cache and does not close the activity.
        clearCache();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        BaseBundle ext = getIntent().getExtras();

        // The ident extra wins over the SMS extra. Neither flag is ever cleared, so a later intent
        // without the extras keeps the earlier mode.
        if (ext.containsKey(EXTRA_ACTION_IDENT)) {
            identRegister = true;
        } else if (ext.containsKey(EXTRA_ACTION_SMS)) {
            smsRequest = true;
        }

        if (toolbar != null) {
            toolbar.setTitle(getPageTitle());
        }
    }

    public void finishWithResult(String provider, String state) {
        LOG.debug(String.format("onAuth callback: %s", provider));
        Intent result = new Intent();
        if (provider != null) {
            result.putExtra("auth", provider);
        }

        if (state != null) {
            result.putExtra("t", state);
        }

        setResult(RESULT_OK, result);
        finish();
    }

    public void closeWithoutResult() {
        finish();
    }

    public void finishOk() {
        setResult(RESULT_OK);
        finish();
    }
}
