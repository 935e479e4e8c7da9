package com.zennotia.mobile.messages;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * TabHost as Android runs it: setCurrentTabByTag with a tag that names no tab does nothing (Robolectric's
 * shadow calls the change listener anyway, as when the main page recreates itself after a sign-in and its
 * favourites tab host restores a tab before its tabs are added).
 */
@Implements(TabHost.class)
public class TabHostAsAndroid extends ShadowTabHost {

    @Implementation
    @Override
    protected void setCurrentTabByTag(String tag) {
        if (getSpecByTag(tag) != null) {
            super.setCurrentTabByTag(tag);
        }
    }
}
