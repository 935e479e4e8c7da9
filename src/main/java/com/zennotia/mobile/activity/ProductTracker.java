package com.zennotia.mobile.activity;

import android.os.Bundle;

/**
 * One product of an analytics purchase event: its fields, filled by the event builder and by a
 * ProductTrackerGuide.
 */
public class ProductTracker {

    public final Bundle params = new Bundle();

    /**
     * Adds a field; null values are left out.
     */
    public ProductTracker put(String key, Object value) {
        if (value != null) {
            params.putString(key, String.valueOf(value));
        }
        return this;
    }
}
