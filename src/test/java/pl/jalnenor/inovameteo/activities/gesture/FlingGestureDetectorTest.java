/*
 * Calls FlingGestureDetector.onFling directly on a two-child ViewFlipper. It checks that a fling
 * must be long enough to flip and that flipping stops at the first and last child.
 */
package pl.jalnenor.inovameteo.activities.gesture;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlingGestureDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * All events share time 0 and y = 100 and differ only in x. Both velocities passed are 0, so
     * only the horizontal distance decides.
     */
    private static MotionEvent at(float x) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100, 0);
    }

    @Test
    public void flingFlipsWithinTheFlipper() {
        ViewFlipper flipper = new ViewFlipper(app);
        flipper.addView(new View(app));
        flipper.addView(new View(app));
        FlingGestureDetector detector = new FlingGestureDetector(app, flipper);

        // A 100-pixel move to the left does nothing, 200 pixels flips forward, and a move to the
        // right goes back.
        detector.onFling(at(400), at(300), 0, 0);
        assertEquals("a short fling does nothing", 0, flipper.getDisplayedChild());
        detector.onFling(at(400), at(200), 0, 0);
        assertEquals(1, flipper.getDisplayedChild());
        detector.onFling(at(400), at(200), 0, 0);
        assertEquals("no page past the last", 1, flipper.getDisplayedChild());
        detector.onFling(at(200), at(400), 0, 0);
        assertEquals(0, flipper.getDisplayedChild());
        detector.onFling(at(200), at(400), 0, 0);
        assertEquals("no page before the first", 0, flipper.getDisplayedChild());
    }
}
