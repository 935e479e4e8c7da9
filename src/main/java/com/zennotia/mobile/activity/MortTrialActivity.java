/*
 * A web page screen whose only customization is a fixed toolbar title.
 */
package com.zennotia.mobile.activity;

public class MortTrialActivity extends WvActivity {

    @Override
    public String getPageTitle() {
        return "房貸試算";
    }
}
