/*
 * Runs a brief sideways shake on a view through its translationX property.
 */
package util;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.CycleInterpolator;

public class ViewAnimUtil {

    /**
     * Shakes the view sideways, drawing the eye to a switch that must be turned on first.
     */
    public static void animate(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 10f);
        // CycleInterpolator(3) swings the 0 to 10 px offset back and forth three times across 500
        // ms, between -10 and +10, and ends at rest at 0.
        animator.setInterpolator(new CycleInterpolator(3));
        animator.setDuration(500).start();
    }
}
