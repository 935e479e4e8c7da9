/*
 * Subclass of WvActivity that only overrides the page title with a fixed string.
 */
package com.zennotia.mobile.activity;

public class PtAdCentRentActivity extends WvActivity {

    @Override
    public String getPageTitle() {
        return "購買租屋方案";
    }

}
