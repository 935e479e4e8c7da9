package com.zennotia.mobile.favourites;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code under Robolectric (whose ShadowTabHost adds the tab indicators to the
 * host itself, never selects the first tab and answers getTabWidget with the activity's first
 * TabWidget): the tabs go into the host's TabWidget, the first one added is selected and the tab
 * views are tapped as on a device. Use with {@code @Config(shadows = {RealTabHost.class,
 * RealTabHost.RealTabSpec.class})}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
