package com.zennotia.mobile.activity;

import android.content.Intent;

/**
 * 意見回饋 (More tab): the page where the user sends a suggestion, opened signed in when a member
 * is signed in.
 */
public class ProposalActivity extends WvActivity {

    @Override
    public String getPageTitle() {
        return "意見回饋";
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (!intent.hasExtra("loc")) {
            intent.putExtra("loc", getUrlWithParams(getUrl("proposal", null), null));
        }
        super.onNewIntent(intent);
    }
}
