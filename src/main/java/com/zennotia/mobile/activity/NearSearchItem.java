/*
 * Quick-action item that starts a near search, asking for location first when it is not in map
 * mode.
 */
package com.zennotia.mobile.activity;

public class NearSearchItem extends ItemSearchActivity.OptionItem {
    public final ItemSearchActivity activity;

    public final boolean mapMode;

    public NearSearchItem(ItemSearchActivity activity, String label, int iconRes, boolean mapMode) {
        activity.super(label, iconRes);
        this.activity = activity;
        this.mapMode = mapMode;
    }

    @Override
    public void onSelect() {
        // Map mode skips the GPS permission check and goes straight to the search.
        if (!mapMode && !activity.hasGpsPermission()) {
            activity.requestLocation();
        } else {
            activity.startNearSearch();
        }
    }
}
