package com.ixvimex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and TabSpec run their own Android code. Robolectric's own shadows add no tab views
 * and look the tab bar up through the Activity, which fails while a fragment builds its view. Empty
 * like the other helpers' TabHost shadows, so TabHosts that outlive a test (held by the app's
 * singletons) stay usable under either. Use with
 * {@code @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
