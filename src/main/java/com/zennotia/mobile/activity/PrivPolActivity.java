/*
 * Screen built on WvActivity for the privacy statement, supplying only its page title.
 */
package com.zennotia.mobile.activity;

/**
 * 隱私權聲明
 */
public class PrivPolActivity extends WvActivity {

    @Override
    public String getPageTitle() {
        return "隱私權聲明";
    }

}
