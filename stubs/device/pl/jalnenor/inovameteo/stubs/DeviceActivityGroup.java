/*
 * Device stand-in (a Robolectric shadow): lets ActivityGroup's own code run, in place of
 * Robolectric's shadow that only records the embedded activities.
 */
package pl.jalnenor.inovameteo.stubs;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class DeviceActivityGroup extends ShadowActivity {
}
