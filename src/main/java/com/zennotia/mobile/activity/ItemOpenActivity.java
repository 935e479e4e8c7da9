/*
 * Runs the web page for reopening a sold or closed item and closes itself once the page reaches a
 * finish URL. onNewIntent loads the object type, status and title from the intent extras. A
 * success flag is set by a deduct-confirm success URL, by an item status open URL, or by object
 * type "R" reaching the finish page. resetPaging then finishes, and on success it may also apply a
 * for-sale filter first.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ItemOpenActivity extends WvActivity {

  public String status = "S";
  public String objectType = "S";
  public boolean succeeded;
  public boolean redirectOnFinish =  true;

  @Override
  public String getPageTitle() {
    if (StringUtils.isEmpty(pageTitle)) {
      // intern makes the identity check equal to a string comparison here: status "S" gives the
      // sold-item title, and any other string gives the closed-item one.
      if (status.intern() == "S")
        return "開啟已成交物件";
      else
        return "開啟已關閉物件";
    } else {
      return pageTitle;
    }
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
    if (!StringUtils.isEmpty(title)) {
      pageTitle = title;
    }
    updateTitle();
  }

  @Override
  public void onPageFinishedLog(String s) {
    AppBaseActivity.LOG.debug("ItemOpenActivity.this.onPageFinished(), s: {}", s);
    super.onPageFinishedLog(s);
    if (s.matches(".+/pay/deduct_confirm/success\\?.+?")) {
      succeeded = true;
    }
    if (s.matches(".+/item/status/open\\?.+?")) {
      succeeded = true;
    }
    // Matches either /pay/deduct_confirm/finish or /item/status/finish; any other URL returns
    // early and leaves the page open.
    String k = "(?:/pay/(?:deduct_confirm)|/item/status)/finish";
    Pattern pattern = Pattern.compile(k);
    if (!pattern.matcher(s).find()) return;
    // For object type "R", reaching a finish page counts as success even when no success URL was
    // seen.
    if ("R".equals(objectType)) {
      succeeded = true;
    }
    AppBaseActivity.LOG.info("completed");
    resetPaging();
  }

  @Override
  public void resetPaging() {
    if (succeeded)
      finishSucceeded();
    else
      finishCancelled();
  }

  public void finishCancelled() {
    setResult(RESULT_OK);
    finish();
  }

  public void finishSucceeded() {
    // Success and cancel return the same result code with no extras; only a success with
    // redirectOnFinish on also applies the for-sale filter.
    setResult(RESULT_OK);
    if (redirectOnFinish) {
      createFilterAction("itemForSale", objectType).apply();
    }
    finish();
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Each new intent replaces all three fields; a missing extra sets the field to null.
    objectType = intent.getStringExtra("obj");
    status = intent.getStringExtra("status");
    pageTitle = intent.getStringExtra("tit");
    super.onNewIntent(intent);
  }
}
