/*
 * Subclass of WvActivity that only overrides the page title with a fixed string.
 */
package com.zennotia.mobile.activity;

public class PtAdCentActivity extends WvActivity {

    @Override
    public String getPageTitle() {
        return "儲值點數";
    }

}
