/*
 * Configures its WvActivity base with a fixed page title, a login requirement and sharing turned
 * off.
 */
package com.zennotia.mobile.activity;

public class UserNeedsActivity extends WvActivity {
    @Override
    public String getPageTitle() {
        return "客需盤點";
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    @Override
    public boolean isShareEnabled() {
        return false;
    }
}
