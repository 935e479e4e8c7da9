/*
 * Invisible activity that reads the "url" query parameter of an incoming link. onCreate and
 * onNewIntent both pass the intent to handleIntent. A blank or disallowed url just closes the
 * screen; a user who is not logged in is sent to the main page instead. A valid url is passed to
 * the main page when the user is not logged in; when logged in, the url is only tracked and the
 * screen closes.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zennotia.mobile.util.UrlUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

public class RedirectActivity extends AppBaseActivity {

    public static final Logger log = LoggerFactory.getLogger(RedirectActivity.class);

    /**
     * Carries the url into MainPageActivity.createBackToMainIntent.
     */
    public static class IntentInfo implements IIntentInfo {
        private final String url;
        public IntentInfo(String url) {
            this.url = url;
        }
        @Override
        public String getUrl() {
            return url;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVisible(false);
        onNewIntent(getIntent());
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the latest link when the activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Nothing to open: the main page is shown instead of this empty screen.
     */
    public void finishAndDismiss() {
        startActivity(new Intent(this, MainPageActivity.class));
        finish();
    }

    public final void handleIntent(Intent intent) {
        boolean goToHomeScreen = isNotLoggedIn();
        String url;
        Uri uri = intent.getData();
        if (uri != null) {
            url = uri.getQueryParameter("url");
            // The url must be non-blank and pass UrlUtils.isAllowedUrl; otherwise the screen
            // closes without opening anything.
            if (!StringUtils.isBlank(url) && UrlUtils.isAllowedUrl(url)) {
                if (getCurrentMember() != null) {
                    // When a member is present, the url is rewritten by getUrlWithParams with a
                    // null second argument before it is used.
                    url = getUrlWithParams(url, null);
                }
            } else {
                if (goToHomeScreen) {
                    finishAndDismiss();
                } else {
                    finish();
                }
                return;
            }
            // The login state is read once at the start, so both branches use the same value.
            if (goToHomeScreen) {
                IntentInfo ii = new IntentInfo(url);
                Intent newIntent = MainPageActivity.createBackToMainIntent(getContext(), ii);
                startActivity(newIntent);
                finish();
            } else {
                trackPageName(url);
                finish();
            }
        }
    }
}
