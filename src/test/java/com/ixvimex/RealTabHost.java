package com.ixvimex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and TabSpec run their own Android code. Robolectric's own shadows add no tab views
 * and look the tab bar up through the Activity, which fails while a fragment builds its view, or
 * finds the map's own tab bar for a fragment beside the map. Named once, for every test, in
 * src/test/resources/robolectric.properties (its {@code shadows} key).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
