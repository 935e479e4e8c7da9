/*
 * Menu entry for searching near the current position: when chosen it searches at once if location
 * permission is held, and otherwise asks the activity to request that permission.
 */
package com.zennotia.mobile.activity;

/**
 * 附近搜尋
 */
public class NearbySearchItem extends ItemSearchActivity.OptionItem {
    private final SellSearchActivity2 activity;

    public NearbySearchItem(SellSearchActivity2 m, String text, int imgres) {
        m.super(text, imgres);
        this.activity = m;
    }

    @Override
    public void onSelect() {
        // GPS 權限
        if (activity.hasGpsPermission()) {
            activity.startLocationSearch();
        } else {
            activity.requestLocation();
        }
    }
}
