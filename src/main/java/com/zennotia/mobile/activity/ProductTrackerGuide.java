package com.zennotia.mobile.activity;

/**
 * Adds a screen's own fields to the product of a purchase event (see
 * ActivityAdapter.TrackEvent.withProduct).
 */
public abstract class ProductTrackerGuide {

    public abstract void updateTracker(ProductTracker tracker);
}
