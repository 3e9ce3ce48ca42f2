/*
 * The start (stubs/): Android starts the app from its launcher activity; here Robolectric is the
 * device. Run with `mvn -q test -Dtest=AppStart`: it starts the web service stand-in, launches
 * SplashActivity, lets the 3 s splash pass, starts MainActivity from the intent that the splash
 * sent, and prints the screen.
 */
package pl.jalnenor.inovameteo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import pl.jalnenor.inovameteo.activities.MainActivity;
import pl.jalnenor.inovameteo.activities.SplashActivity;
import pl.jalnenor.inovameteo.stubs.server.MeteoServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Launches the app as its launcher would and waits out the splash.
     *
     * @return the started host, or null when the splash opened nothing
     */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Thread wait = ReflectionHelpers.getField(splash.get(), "sleep");
        wait.join();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void start() throws InterruptedException, IOException {
        MeteoServer.start();
        ActivityController<MainActivity> main = launch();
        System.out.println("\n=== the screen ===\n" + Screen.describe(main.get()));
    }
}
