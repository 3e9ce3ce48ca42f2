/*
 * Checks that resources resolve under their ids in Robolectric: the registration layout inflates
 * with a visible login button, a string has its Polish text, and drawables load with the expected
 * size and class.
 */
package pl.jalnenor.inovameteo.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void resourcesLoadUnderTheirIds() {
        View view = LayoutInflater.from(app).inflate(R.layout.registration, null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnLogin).getVisibility());
        assertEquals("Pogoda", app.getString(R.string.weather));
        // Converts the pixel width back to dp by multiplying by 160 and dividing by densityDpi.
        // For example, 128 px at 320 dpi gives 128 * 160 / 320 = 64.
        assertEquals(64, app.getResources().getDrawable(R.drawable.day_3_medium).getIntrinsicWidth()
                * 160 / app.getResources().getDisplayMetrics().densityDpi);
        assertEquals(BitmapDrawable.class, app.getResources().getDrawable(R.drawable.splash_alpha).getClass());
    }
}
