/*
 * Menu entry whose selection makes the owning sell-search activity fetch its remote search history
 * and open the history list.
 */
package com.zennotia.mobile.activity;

/**
 * 搜尋記錄
 */
public class HistorySearchItem extends ItemSearchActivity.OptionItem {
    private final SellSearchActivity2 activity;

    public HistorySearchItem(SellSearchActivity2 m, String text, int imgres) {
        m.super(text, imgres);
        this.activity = m;
    }

    @Override
    public void onSelect() {
        activity.loadSearchHistory();
    }
}
