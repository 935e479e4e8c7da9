/*
 * Moves the pager to the target tab and asks its FavSheetFragment to apply the floating sort,
 * retrying on a timer. TabSwitchRetryRunnable reads these fields to finish the switch, and loaded
 * is the hasResult list shared with openTab.
 */
package com.zennotia.mobile.activity.fragment;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TabSwitchRunnable implements Runnable {
    public final FavFragmentView outer;
    public final int delay;
    public final int currentTab;
    public final int index;
    public final Handler handler;
    public final FavSheetFragment sheet;
    public final Runnable onDone;
    public final String objind;
    public final String wvAct;
    public final List loaded;
    public final boolean objindKey;
    public final boolean immediate;

    public TabSwitchRunnable(FavFragmentView outer, int delay, int currentTab, int index, Handler handler, FavSheetFragment sheet, Runnable onDone, String objind, String wvAct, List loaded, boolean objindKey, boolean immediate) {
        this.outer = outer;
        this.delay = delay;
        this.currentTab = currentTab;
        this.index = index;
        this.handler = handler;
        this.sheet = sheet;
        this.onDone = onDone;
        this.objind = objind;
        this.wvAct = wvAct;
        this.loaded = loaded;
        this.objindKey = objindKey;
        this.immediate = immediate;
    }

    @Override
    public void run() {
        int delayTime = this.delay + 50;

        // When the target is already current, the tab is set now and again after delay+50 ms.
        // After a further delay, applyFloatingSort runs, and its second callback frees the pending
        // keys.
        if (this.currentTab == this.index) {
            this.outer.pager.setCurrentTab(this.index);
            this.handler.postDelayed(() -> {
                this.outer.pager.setCurrentTab(this.index);
                this.handler.postDelayed(() -> {
                    this.sheet.applyFloatingSort(this.onDone, () -> {
                        if (!StringUtils.isBlank(this.objind)) {
                            this.outer.pendingObjinds.remove(this.objind);
                        }

                        if (!StringUtils.isBlank(this.wvAct)) {
                            this.outer.pendingWvActs.remove(this.wvAct);
                        }

                    });
                }, (long) this.delay);
            }, (long) (this.delay + 50));
        } else {
            // Otherwise completion goes through TabSwitchRetryRunnable, which uses delay and
            // delay+50.
            Runnable loadMoreRetry = new TabSwitchRetryRunnable(this, delayTime, this.delay);
            FavSheetFragment firstTabFragment = (FavSheetFragment) this.outer.pager.getFragment(0);
            // If the first tab's fragment has not loaded, applyFloatingSort is called on that
            // fragment instead of the target, with the retry as its callback.
            if (!firstTabFragment.isLoaded()) {
                firstTabFragment.applyFloatingSort(this.onDone, loadMoreRetry);
            } else {
                // switchTab sits at tasks[0] so it can run itself again: it waits 200 ms to set
                // the tab, then 500 ms more to call applyFloatingSort, and a false result repeats
                // both steps.
                List<Runnable> tasks = new ArrayList<>();
                Runnable switchTab = () -> {
                    (new Handler()).postDelayed(() -> {
                        this.outer.pager.setCurrentTab(this.index);
                        (new Handler()).postDelayed(() -> {
                            if (!this.sheet.applyFloatingSort(this.onDone, loadMoreRetry)) {
                                tasks.get(0).run();
                            }

                        }, 500L);
                    }, 200L);
                };
                tasks.add(switchTab);
                tasks.get(0).run();
            }
        }

    }
}
