/*
 * Routing activity for incoming links. It reads an intentInfo extra and sends signed-out users to
 * the main page with that info. Otherwise it opens either a web page or the published-listing
 * list, finishing itself on each of those paths. onCreate and onNewIntent share one dispatch, so a
 * repeated launch is handled like a first one. The static factories build the intents that carry
 * the extra.
 */
package com.zennotia.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class PushWvActivity extends AppBaseActivity {

  public static class IntentInfo implements IIntentInfo {

    private String url;
    private boolean autoLogin;
    private boolean openExternalBrowser;
    private boolean hideNav;
    private boolean sameTiteWithWeb;

    public IntentInfo(String url, boolean autoLogin, boolean openExternalBrowser, boolean hideNav, boolean sameTiteWithWeb) {

      this.url = url;
      this.autoLogin = autoLogin;
      this.openExternalBrowser = openExternalBrowser;
      this.hideNav = hideNav;
      this.sameTiteWithWeb = sameTiteWithWeb;
    }

    /**
     * Integer flags count as true only when they equal exactly 1, so null, 0 or 2 all give false.
     * For example, (url, 1, null, 0, true) yields autoLogin true, openExternalBrowser false and
     * hideNav false.
     */
    public IntentInfo(String url, Integer autoLogin, Integer openExternalBrowser, Integer hideNav, boolean sameTiteWithWeb) {

      this(
          url,
          autoLogin != null && autoLogin == 1,
          openExternalBrowser != null && openExternalBrowser == 1,
          hideNav != null && hideNav == 1,
          sameTiteWithWeb
      );
    }

    public String getUrl() {
      return url;
    }

    public boolean isAutoLogin() {
      return autoLogin;
    }

    public boolean isHideNav() {
      return hideNav;
    }

    public boolean isOpenExternalBrowser() {
      return openExternalBrowser;
    }

    public boolean isSameSiteWithWeb() {
      return sameTiteWithWeb;
    }
  }

  public static Intent createIntent(Context context, IIntentInfo intentInfo) {

    // Returns null unless the info is this class's IntentInfo, so a PubItemListActivity.IntentInfo
    // cannot be sent through this method.
    if (context == null || intentInfo == null || !(intentInfo instanceof PushWvActivity.IntentInfo)) {
      return null;
    }

    Intent intent = new Intent(context, PushWvActivity.class);
    intent.putExtra("intentInfo", intentInfo);

    return intent;
  }

  public static Intent createIntentWithOptions(
      Context context,
      String url,
      Integer autoLogin,
      Integer openExternalBrowser,
      Integer hideNav
  ) {

    if (context == null || StringUtils.isEmpty(url)) {
      return null;
    }

    Intent intent = new Intent(context, PushWvActivity.class);
    // The last argument is fixed at true, so isSameSiteWithWeb is true for every intent built
    // here.
    intent.putExtra("intentInfo", new PushWvActivity.IntentInfo(
        url,
        autoLogin,
        openExternalBrowser,
        hideNav,
        true
    ));

    return intent;
  }

  public static Intent createIntentForUrl(Context context, String url) {

    if (StringUtils.isEmpty(url)) {
      return null;
    }

    Intent intent = new Intent(context, PushWvActivity.class);
    // Wraps the url in a PubItemListActivity.IntentInfo, which onNewIntent routes to openItemList
    // rather than openWebView.
    intent.putExtra("intentInfo", new PubItemListActivity.IntentInfo(url));

    return intent;
  }

  public final boolean redirectToLoginIfNeeded(IIntentInfo iIntentInfo) {
    if (!isSignedIn()) {
      // The pending info is handed to the main page intent and this activity finishes, so callers
      // must return when this method yields true.
      startActivity(MainPageActivity.createBackToMainIntent(getContext(), iIntentInfo));
      finish(); // finish this activity
      return true;
    }
    return false;
  }

  public final void openItemList(PubItemListActivity.IntentInfo intentInfo) {
    if (redirectToLoginIfNeeded(intentInfo)) {
      return;
    }

    openPubItemList(intentInfo.getOverDueType(), true);
    finish(); // finish this activity
  }

  public final void openWebView(IntentInfo intentInfo) {
    if (redirectToLoginIfNeeded(intentInfo)) {
      return;
    }

    boolean openExternalBrowser = intentInfo.isOpenExternalBrowser();
    boolean isAutoLogin = intentInfo.isAutoLogin();
    boolean isSameSiteCookie = intentInfo.isSameSiteWithWeb();
    // With autoLogin set, the target is rewritten through activityAdapter.buildAutoLoginUrl before
    // either branch uses it.
    String url = isAutoLogin ? activityAdapter.buildAutoLoginUrl(intentInfo.getUrl(), null) : intentInfo.getUrl();

    if (openExternalBrowser) {
      activityAdapter.openExternalBrowser(url);
      finish(); // finish this activity
    } else {
      // The fourth argument is the negation of hideNav.
      WvActivity.IntentInfo wvIntentInfo = new WvActivity.IntentInfo(url, null, null, !intentInfo.isHideNav(), null, isSameSiteCookie);
      startActivity(WvActivity.createIntentFromInfo(this.getContext(), wvIntentInfo));
      finish(); // finish this activity
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    onNewIntent(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);

    final Intent i = getIntent();
    if (i == null || !i.hasExtra("intentInfo")) {
      finish();
    }

    final Serializable serializableExtra = i.getSerializableExtra("intentInfo");
    if (serializableExtra == null) {
      finish();
    }
    // An extra of neither type, including null, matches no branch, so nothing is opened. The
    // finish() calls above do not end this method.
    if (serializableExtra instanceof IntentInfo) {
      openWebView((IntentInfo) serializableExtra);
    } else if (serializableExtra instanceof PubItemListActivity.IntentInfo) {
      openItemList((PubItemListActivity.IntentInfo) serializableExtra);
    }
  }
}
