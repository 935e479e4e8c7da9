/*
 * Grid shortcut that, when selected, asks its owning RentSearchActivity2 to fetch and open the
 * search history.
 */
package com.zennotia.mobile.activity;

public class HistoryItem extends ItemSearchActivity.OptionItem {
    public final RentSearchActivity2 owner;
    public HistoryItem(RentSearchActivity2 activity, String label, int icon) {
        activity.super(label, icon);
        owner = activity;
    }
    @Override
    public void onSelect() {
        owner.fetchSearchHistory();
    }
}
