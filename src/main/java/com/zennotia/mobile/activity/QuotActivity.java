/*
 * Web view screen shown full screen with back navigation allowed; it resets its adapter after each
 * newly delivered intent.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

public class QuotActivity extends WvActivity {
  @Override
  public boolean isFullScreen() {
    return true;
  }

  @Override
  public boolean allowBackNavigation() {
    return true;
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    cleanupAdapter();
  }
}
