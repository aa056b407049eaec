package com.ixvimex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own Android code under Robolectric, whose default shadows
 * add no tab indicator views (the settings, live-sharing and ActiveCaptain screens style theirs).
 * Every F1 test class names both, so TabHosts that outlive a test stay usable in the next one.
 */
@Implements(TabHost.class)
public class F1RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
