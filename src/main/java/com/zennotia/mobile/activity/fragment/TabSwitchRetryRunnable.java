/*
 * Finishes a tab switch; TabSwitchRunnable passes it to applyFloatingSort as the callback. After
 * baseDelay ms it marks the switch done in the shared loaded list, frees the pending objind or
 * wvAct, schedules the pager change after extendedDelay ms and stops loading.
 */
package com.zennotia.mobile.activity.fragment;

import android.os.Handler;

import java.util.List;

public class TabSwitchRetryRunnable implements Runnable {
    public final TabSwitchRunnable owner;
    /**
     * TabSwitchRunnable passes its delay plus 50 here. For example, a delay of 200 gives baseDelay
     * 200 and extendedDelay 250, so the tab changes 450 ms after this runs.
     */
    public final int extendedDelay;
    public final int baseDelay;

    public TabSwitchRetryRunnable(TabSwitchRunnable owner, int extendedDelay, int baseDelay) {
        this.owner = owner;
        this.extendedDelay = extendedDelay;
        this.baseDelay = baseDelay;
    }

    @Override
    public void run() {
        Handler handler = this.owner.handler;
        List loaded = this.owner.loaded;
        boolean objindKey = this.owner.objindKey;
        String objind = this.owner.objind;
        String wvAct = this.owner.wvAct;
        boolean isImmediate = this.owner.immediate;
        int currentTab = this.owner.currentTab;
        int extendedDelay = this.extendedDelay;
        int index = this.owner.index;

        handler.postDelayed(() -> {
            loaded.add("OK");
            if (objindKey) {
                this.owner.outer.pendingObjinds.remove(objind);
            } else {
                this.owner.outer.pendingWvActs.remove(wvAct);
            }

            // With immediate set, the pager goes back to the tab that was current when openTab was
            // called; otherwise it moves to the target index.
            if (isImmediate) {
                handler.postDelayed(() -> {
                    this.owner.outer.pager.setCurrentTab(currentTab);
                }, (long) extendedDelay);
            } else {
                handler.postDelayed(() -> {
                    this.owner.outer.pager.setCurrentTab(index);
                }, (long) extendedDelay);
            }

            this.owner.outer.stopLoading();
        }, (long) this.baseDelay);
    }
}
