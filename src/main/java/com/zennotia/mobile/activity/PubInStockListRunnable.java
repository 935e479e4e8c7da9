/*
 * Starts PubInStockItemListActivity from the main page, using the intent that
 * MenuItemNavigator.createListIntent builds for objind; openStock creates it and calls run() at
 * once.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

public class PubInStockListRunnable implements Runnable {

    public final MenuItemNavigator navigator;
    public final String objind;

    public PubInStockListRunnable (MenuItemNavigator navi, String objind) {
        this.navigator = navi;
        this.objind = objind;
    }

    @Override
    public void run () {
        Intent naviIntent;

        naviIntent = navigator.createListIntent(PubInStockItemListActivity.class, objind);
        navigator.mainPage.startActivity(naviIntent);
    }
}
