/*
 * Reacts to favourite changes that arrive through LocalMessageManager by steering the main page's
 * fav tab to the affected entry. The fav tab is the fragment at index 1, the position setupTabs
 * gives it. After a short delay the fragment opens the entry for objind, id and fav, and then the
 * main page reselects whichever tab was showing when the event arrived.
 */
package com.zennotia.mobile.activity;

import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.zennotia.mobile.activity.fragment.FavFragmentView;

public class FavRefreshCallback extends LocalMessageManager.FavHandler {
    public final MainPageActivity mainPage;

    public FavRefreshCallback (MainPageActivity mainPage) {
        this.mainPage = mainPage;
    }

    @Override
    public void onFavChanged (final long id, final boolean fav, final String objind) {
        // The tabs are built in onCreate; events that arrive before that are dropped.
        if (mainPage.tabController == null) {
            return;
        }

        Fragment favTab = mainPage.tabController.getFragment(1);
        if (favTab instanceof FavFragmentView) {
            final Fragment bdrFavTab = favTab;
            final Runnable onTabOpenedChain;
            // The current index is read now, before the delay, so the final selectTab returns to
            // the tab the user was on even though openTabByObjind may switch tabs itself.
            final int currentTabIndex = mainPage.tabController.getCurrentTabIndex();

            onTabOpenedChain = new Runnable() {
                @Override
                public void run () {
                    ((FavFragmentView) bdrFavTab)
                            .openTabByObjind(
                                    objind,
                                    id,
                                    fav,
                                    new Runnable() {
                                        @Override
                                        public void run () {
                                            /* 不論如何，都回到原本指定的 tab */
                                            mainPage.selectTab(currentTabIndex);
                                        }
                                    });
                }
            };

            // The chain runs 100 ms later on the Looper of the thread that calls onFavChanged.
            new Handler().postDelayed(onTabOpenedChain, 100);
        }
    }
}
