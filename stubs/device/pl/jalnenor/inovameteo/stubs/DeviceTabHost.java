/*
 * Device stand-in (a Robolectric shadow): lets TabHost's own code run (tab indicators, content
 * started through the LocalActivityManager, setCurrentTab), in place of Robolectric's shadow that
 * only records the tabs.
 */
package pl.jalnenor.inovameteo.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    /**
     * Device stand-in: lets TabSpec's own code run.
     */
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
