/*
 * Device stand-in (a Robolectric shadow): lets TabActivity's own code run, in place of
 * Robolectric's shadow that hands out a detached TabHost.
 */
package pl.jalnenor.inovameteo.stubs;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class DeviceTabActivity extends DeviceActivityGroup {
}
