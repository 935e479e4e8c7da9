/*
 * Quick-action item whose tap opens the search history through openSearchHistory, which handles
 * both sale and other object types.
 */
package com.zennotia.mobile.activity;

public class SearchHistoryItem extends ItemSearchActivity.OptionItem {
    public final ItemSearchActivity activity;

    public SearchHistoryItem(ItemSearchActivity activity, String label, int iconRes) {
        activity.super(label, iconRes);
        this.activity = activity;
    }

    @Override
    public void onSelect() {
        activity.openSearchHistory();
    }
}
