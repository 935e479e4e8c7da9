/*
 * Starts the posting screen from the main page. It uses the list intent that MenuItemNavigator
 * builds for objind, and openListings creates it and calls run() at once.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

public class PostScreenRunnable implements Runnable {

    public final MenuItemNavigator navigator;
    public final String objind;

    public PostScreenRunnable (MenuItemNavigator navi, String objind) {
        this.navigator = navi;
        this.objind = objind;
    }

    @Override
    public void run () {
        Intent naviIntent;

        // Only "S" chooses Post2QuickActivity. Any other value, including null, opens
        // Post2Activity.
        if ("S".equals(objind)) {
            naviIntent = navigator.createListIntent(Post2QuickActivity.class, objind);
        } else {
            naviIntent = navigator.createListIntent(Post2Activity.class, objind);
        }

        navigator.mainPage.startActivity(naviIntent);
    }
}
