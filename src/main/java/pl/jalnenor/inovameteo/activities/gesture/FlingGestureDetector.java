/*
 * Turns horizontal flings into page changes on a ViewFlipper, picking slide animations by
 * direction; fling speed is ignored.
 */
package pl.jalnenor.inovameteo.activities.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import pl.jalnenor.inovameteo.activities.R;

/**
 * Class to handle right / left flings using gesture detector
 */
public class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
    private static final int DISTANCE = 150;

    // pointer to the flipper
    private ViewFlipper mFlipper;

    private Context mContext;

    public FlingGestureDetector(Context ctx, ViewFlipper flipper) {
        this.mContext = ctx;
        this.mFlipper = flipper;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        // e1 is where the fling started and e2 where it ended, in pixels. A leftward swipe from x
        // 400 to x 200 gives 200 > 150 and shows the next child. The child-index checks stop at
        // the first and last pages instead of letting the flipper wrap around.
        if (e1.getX() - e2.getX() > DISTANCE
                && mFlipper.getDisplayedChild() < mFlipper.getChildCount() - 1) {
            mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.left_in));
            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.left_out));
            mFlipper.showNext();
        } else if (e1.getX() - e2.getX() < -DISTANCE
                && mFlipper.getDisplayedChild() > 0) {
            mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.right_in));
            mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.right_out));
            mFlipper.showPrevious();
        }
        // Returns false even after flipping, so the fling is reported as not consumed.
        return false;
    }
}
