/*
 * Checks the host MainActivity: the tab it opens for a new user, that a splash paused during its
 * wait starts nothing, and how it answers the broadcasts the tabs send, for tab switches, the
 * shared progress dialog and the activation reminder. Each test runs on AppTest's fresh device, so
 * the host's dialog-cancel flag and the UpdateData and LocalizationUtil singletons start unset,
 * and broadcasts are handled when the main looper is idled.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
public class MainActivityTest extends AppTest {

    @Test
    public void splashOpensMainWithTheRegistrationTabForANewUser() throws Exception {
        // A new user gets tab 0 with the registration activity and the tab bar disabled.
        MainActivity main = start();
        TabHost tabs = main.getTabHost();
        assertEquals(0, tabs.getCurrentTab());
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RegistrationActivity);
        assertFalse(tabs.getTabWidget().isEnabled());
    }

    @Test
    public void splashPausedDuringItsWaitOpensNothing() throws Exception {
        // setup runs create, start and resume, which starts the splash's sleep thread; the test
        // waits until that thread is in its timed sleep so the pause lands during the wait.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Thread sleep = ReflectionHelpers.getField(splash.get(), "sleep");
        while (sleep.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        splash.pause();
        // Joining for up to 4 s lets the sleep finish, idle then runs anything it posted, and
        // still no activity may have been started.
        sleep.join(4000);
        idle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void tabSwitchBroadcastsShowTheirTabs() throws Exception {
        registered("60-001");
        MainActivity main = start();
        // Parallel arrays: each extra, the tab index it must select and the activity class that
        // must then be current. Weather comes last so the tab bar check below follows it.
        String[] extras = {MainActivity.MSG_MAP, MainActivity.MSG_LOC, MainActivity.MSG_TERMS,
            MainActivity.MSG_REG, MainActivity.MSG_LIST, MainActivity.MSG_WEATHER};
        int[] tabs = {5, 4, 6, 0, 7, 1};
        Class<?>[] activities = {MapsActivity.class, LocalizationActivity.class, WebViewActivity.class,
            RegistrationActivity.class, GeoPointListActivity.class, WeatherActivity.class};
        for (int i = 0; i < extras.length; i++) {
            send(extras[i]);
            assertEquals(extras[i], tabs[i], main.getTabHost().getCurrentTab());
            assertEquals(activities[i], main.getLocalActivityManager().getCurrentActivity().getClass());
        }
        assertTrue("weather enables the tab bar", main.getTabHost().getTabWidget().isEnabled());
    }

    @Test
    public void progressDialogBroadcasts() throws Exception {
        MainActivity main = start();
        // The first show is sent without idling, so both shows are queued before either is
        // handled, and still only one dialog may appear.
        Intent show = new Intent(MainActivity.ACTION_SERVICE).putExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, true);
        RuntimeEnvironment.getApplication().sendBroadcast(show);
        send(MainActivity.MSG_PROGRESSDIALOG_SHOW);
        assertEquals("a second show makes no second dialog", 1, ShadowDialog.getShownDialogs().size());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.loc_please_wait), shadowOf(dialog).getMessage());
        send(MainActivity.MSG_PROGRESSDIALOG_DISMISS);
        assertFalse(dialog.isShowing());

        // Extras set the message and turn off cancelling; without them the dialog shows
        // loc_please_wait and is cancelable.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.ACTION_SERVICE)
                .putExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, true)
                .putExtra(MainActivity.MSG_PROGRESSDIALOG_CANCELABLE, false)
                .putExtra(MainActivity.MSG_PROGRESSDIALOG_MSG, "Aktualizacja"));
        idle();
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Aktualizacja", shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        send(MainActivity.MSG_PROGRESSDIALOG_DISMISS);

        send(MainActivity.MSG_PROGRESSDIALOG_SHOW);
        dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).isCancelable());
        // Cancelling sets the static canceled flag and toasts loc_cancelled, and the next show
        // clears the flag.
        dialog.cancel();
        idle();
        assertTrue(MainActivity.isDialogCanceled());
        assertEquals(main.getString(R.string.loc_cancelled), ShadowToast.getTextOfLatestToast());
        send(MainActivity.MSG_PROGRESSDIALOG_SHOW);
        assertFalse("a new dialog clears the cancel", MainActivity.isDialogCanceled());
    }

    @Test
    public void activationReminderBroadcast() throws Exception {
        MainActivity main = start();
        send(MainActivity.MSG_ACTIVATE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(main.getString(R.string.remember2activate), shadowOf((AlertDialog) dialog).getMessage());
    }
}
