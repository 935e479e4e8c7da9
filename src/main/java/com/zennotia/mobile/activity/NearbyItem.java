/*
 * Grid shortcut for a nearby search: on selection it asks the owning activity for location access
 * when that is missing, otherwise it starts the nearby search.
 */
package com.zennotia.mobile.activity;

public class NearbyItem extends ItemSearchActivity.OptionItem {
    public final RentSearchActivity2 owner;
    public NearbyItem(RentSearchActivity2 activity, String label, int icon) {
        activity.super(label, icon);
        owner = activity;
    }
    @Override
    public void onSelect() {
        if (!owner.hasGpsPermission()) {
            owner.requestLocation();
        } else {
            owner.startNearSearch();
        }
    }
}
