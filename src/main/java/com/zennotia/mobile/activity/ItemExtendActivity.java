/*
 * Runs the web page for extending an item's listing, replaces its title with one taken from the
 * dumped page HTML, and closes itself when payment finishes. A loaded URL on the deduct-confirm
 * success path sets paySucceeded. Reaching the finish path then goes through onBackPressed, the
 * same path as a user back press, into resetPaging. The activity always returns RESULT_OK, adding
 * a "succ" true extra only after a success.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.apache.commons.lang3.StringUtils;

/**
 * 物件續刊
 */
public class ItemExtendActivity extends WvActivity {
  public static final Logger LOG3 = LoggerFactory.getLogger(ItemExtendActivity.class);

  public boolean paySucceeded = false;

  @Override
  public String getPageTitle() {
    return "續刊物件";
  }

  @Override
  public boolean isDebugEnabled() {
    return true;
  }

  @Override
  public void onHtmlDumped(String s) {
    String title = matchFirstGroup("block-title.+>[\\n\\r\\s]+((?![<\\r\\n]+).+)|title-sub02\">(.+?)</", s);
    if (title == null) {
      return;
    }
    // An empty match keeps the previous title, but the title bar is still refreshed.
    if (!StringUtils.isEmpty(title)) {
      pageTitle = title;
    }
    updateTitle();
  }

  @Override
  public void onPageFinishedLog(String s) {
    if (s.matches(".+/pay/deduct_confirm/success\\?.+?")) {
      paySucceeded = true;
    }
    String k = "/pay/(?:deduct_confirm)/finish";
    Pattern pattern = Pattern.compile(k);
    if (!pattern.matcher(s).find()) return;
    LOG3.info(String.format("completed"));
    // Back is routed to resetPaging, so the page closes with a result instead of navigating back
    // in the web view.
    onBackPressed();
  }

  @Override
  public void resetPaging() {
    if (paySucceeded)
      finishSucceeded();
    else
      finishCancelled();
  }

  public void finishCancelled() {
    // A cancel also reports RESULT_OK, so callers can tell the two outcomes apart only by the
    // "succ" extra.
    setResult(RESULT_OK);
    finish();
  }

  public void finishSucceeded() {
    Intent intent = new Intent();
    intent.putExtra("succ", true);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    resetPaging();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }
}
