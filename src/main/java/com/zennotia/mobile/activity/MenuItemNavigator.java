/*
 * Carries out the publish actions of the left SideMenu by starting screens from the main page.
 * Most actions build their intent with createListIntent, either directly or through a small
 * Runnable that is created and run at once on the calling thread. openQuote and prioritySort go
 * their own way: the first asks the main page to refresh its display, the second starts a plain
 * screen with no extras.
 */
package com.zennotia.mobile.activity;

import android.content.Intent;

import com.zennotia.mobile.data.Member;
import com.zennotia.mobile.ui.SideMenu;

public class MenuItemNavigator implements SideMenu.PublishActions {
    public final MainPageActivity mainPage;

    public MenuItemNavigator (MainPageActivity mainPage) {
        this.mainPage = mainPage;
    }

    /**
     * false when no member is signed in, and otherwise whatever the member reports for the sell
     * priority sort menu.
     */
    @Override
    public boolean hasPriority () {
        Member currentMember = this.mainPage.getCurrentMember();
        return currentMember != null && currentMember.canAccessSellPrioritySortMenu();
    }

    @Override
    public void openListings (String objind) {
        // The Runnables in these methods run synchronously; they are not posted to any handler.
        PostScreenRunnable runner = new PostScreenRunnable(this, objind);
        runner.run();
    }

    @Override
    public void openQuote () {
        this.mainPage.refreshDisplay();
    }

    @Override
    public void openShelf (String objind) {
        ActiveListRunnable runner = new ActiveListRunnable(this, objind);
        runner.run();
    }

    @Override
    public void openSold (String objind) {
        Intent naviIntent = createListIntent(ClosedItemListActivity.class, objind);
        this.mainPage.startActivity(naviIntent);
    }

    @Override
    public void openStock (String objind) {
        PubInStockListRunnable runner = new PubInStockListRunnable(this, objind);
        runner.run();
    }

    @Override
    public void closeItems (String objind) {
        EndListRunnable runner = new EndListRunnable(this, objind);
        runner.run();
    }

    @Override
    public void sortUpdates (String objind) {
        Intent naviIntent = createListIntent(UpdateItemListActivity.class, objind);
        this.mainPage.startActivity(naviIntent);
    }

    @Override
    public void prioritySort () {
        Intent naviIntent = new Intent(this.mainPage, SellPrioritySortActivity.class);
        this.mainPage.startActivity(naviIntent);
    }

    /**
     * Every list intent carries objind, which may be null, and fin set to true.
     */
    public Intent createListIntent (Class clazz, String objind) {
        Intent naviIntent = new Intent(this.mainPage, clazz);
        naviIntent.putExtra("objind", objind);
        naviIntent.putExtra("fin", true);
        return naviIntent;
    }
}
