/*
 * Web view screen whose title comes from the webview_title_realprice string.
 */
package com.zennotia.mobile.activity;

import com.zennotia.mobile.R;

public class RealpriceActivity extends WvActivity {
	@Override
	public String getPageTitle() {
		return getString(R.string.webview_title_realprice);
	}
}
