package pl.jalnenor.inovameteo.activities.utils;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;

/**
 * Animation class gives convenient interface to a few useful animations
 * 
 */
public class Animate {

    /**
     * Animates button click by showing the user alpha-changing button
     * 
     * @param ctx
     *            the given context
     * @param btn
     *            the button that will be used for animation
     */
    public static void animateButtonClick(Context ctx, final Button btn) {
        float fromAlpha = 1;
        float toAlpha = 0.6f;
        long duration = 100;

        Interpolator i = AnimationUtils.loadInterpolator(ctx,
                android.R.anim.linear_interpolator);
        AlphaAnimation fadeIn = new AlphaAnimation(fromAlpha, toAlpha);
        fadeIn.setDuration(duration);
        fadeIn.setFillAfter(true);
        fadeIn.setInterpolator(i);
        btn.startAnimation(fadeIn);

        final AlphaAnimation fadeOut = new AlphaAnimation(toAlpha, fromAlpha);
        fadeOut.setDuration(duration);
        fadeOut.setFillAfter(true);
        fadeOut.setInterpolator(i);
        // Started once the fade-in has run; starting it at once would replace the fade-in.
        btn.postDelayed(new Runnable() {
            public void run() {
                btn.startAnimation(fadeOut);
            }
        }, duration);

    }
}
