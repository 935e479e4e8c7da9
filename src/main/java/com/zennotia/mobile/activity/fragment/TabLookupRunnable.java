/*
 * Each run waits 200 ms, then looks for the sheetInfos position whose FavSheet matches wvAct and
 * opens it through openTab with no objind. When no position matches, it runs tasks[0] again, which
 * openTabByWvAct sets to this same object, so the search repeats every 200 ms until a tab appears.
 * Any exception ends the search without a result.
 */
package com.zennotia.mobile.activity.fragment;

import android.os.Handler;

import com.zennotia.mobile.data.FavTabSheetBasicInfo;

import java.util.List;

public class TabLookupRunnable implements Runnable {
    public final FavFragmentView outer;
    public final String wvAct;
    /**
     * Passed to openTab as its switched flag.
     */
    public final boolean immediate;
    public final Runnable onDone;
    public final List tasks;

    public TabLookupRunnable(FavFragmentView outer, String wvAct, boolean immediate, Runnable onDone, List tasks) {
        this.outer = outer;
        this.wvAct = wvAct;
        this.immediate = immediate;
        this.onDone = onDone;
        this.tasks = tasks;
    }

    @Override
    public void run() {
        (new Handler()).postDelayed(() -> {
            try {
                FavTabSheetBasicInfo.FavSheet tab = FavTabSheetBasicInfo.FavSheet.getByWvAct(this.wvAct);
                int index = -1;

                int i;
                for (i = 0; i < this.outer.sheetInfos.size(); ++i) {
                    FavTabSheetBasicInfo sheet = (FavTabSheetBasicInfo) this.outer.sheetInfos.get(i);
                    if (tab == sheet.getFavSheet()) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    this.outer.openTab(index, this.immediate, (String) null, this.wvAct, (Long) null, (Boolean) null, this.onDone);
                } else {
                    ((Runnable) this.tasks.get(0)).run();
                }
            } catch (Exception ex) {
            }

        }, 200L);
    }
}
