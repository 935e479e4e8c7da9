package com.zennotia.mobile.application;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * TabHost as Android runs it where Robolectric's shadow differs: setCurrentTabByTag with a tag that names
 * no tab does nothing (the shadow calls the change listener anyway, e.g. when a recreated screen restores
 * the tab of a tab host whose tabs are not added yet). Named in robolectric.properties.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        if (getSpecByTag(tag) != null) {
            super.setCurrentTabByTag(tag);
        }
    }
}
