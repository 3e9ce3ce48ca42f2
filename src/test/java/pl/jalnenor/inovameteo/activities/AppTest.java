package pl.jalnenor.inovameteo.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.utils.LocalizationUtil;
import pl.jalnenor.inovameteo.stubs.AppStart;
import pl.jalnenor.inovameteo.stubs.server.MeteoServer;

/**
 * Runs each test on a fresh device with the web service stand-in: the app's singletons start
 * anew, and tasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final AtomicInteger users = new AtomicInteger();

    @Before
    public void freshDevice() throws Exception {
        MeteoServer.start();
        ReflectionHelpers.setStaticField(UpdateData.class, "mInstance", null);
        ReflectionHelpers.setStaticField(LocalizationUtil.class, "instance", null);
        MainActivity.setDialogCanceled(false);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An e-mail address that no earlier test registered. */
    static String newEmail() {
        return "rolnik" + users.incrementAndGet() + "x" + System.nanoTime() % 100000 + "@example.pl";
    }

    static MainActivity start() throws InterruptedException {
        return AppStart.launch().get();
    }

    /** A broadcast to the host, as the tabs send them. */
    static void send(String extra) {
        Intent intent = new Intent(MainActivity.ACTION_SERVICE);
        intent.putExtra(extra, true);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /** A user who registered on an earlier run of the app, as the accept button does. */
    static void registered(String postalCode) {
        UpdateData.getInstance(RuntimeEnvironment.getApplication()).register(newEmail(), postalCode, "1", "10");
        ReflectionHelpers.setStaticField(UpdateData.class, "mInstance", null);
    }
}
