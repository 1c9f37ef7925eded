/*
 * Both entry points share one routine and differ only in the starting scale of an appearing view:
 * 0.9 for show, 1.1 for hide. A disappearing view only fades, and its scale is left untouched.
 */
package e4;

import android.view.View;

/**
 * Fades the home grid and the pager in and out. show() is used on the way back home, where the
 * appearing view grows into place; hide() on the way to a page, where it shrinks into place. The
 * view ends VISIBLE when visible is true, otherwise INVISIBLE.
 */
public class AnimHelper {

    public static void show(View view, boolean visible, long duration) {
        animate(view, visible, duration, 0.9f);
    }

    public static void hide(View view, boolean visible, long duration) {
        animate(view, visible, duration, 1.1f);
    }

    private static void animate(final View view, boolean visible, long duration, float startScale) {
        // A running fade is cancelled first, so its end action cannot hide the view again.
        view.animate().cancel();
        if (visible) {
            // Alpha and scale are set before the view turns visible, so it never flashes at full
            // size. For example, with hide it starts at 110% and settles to 100%.
            view.setAlpha(0f);
            view.setScaleX(startScale);
            view.setScaleY(startScale);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration);
        } else {
            // The end action also restores alpha to 1, so a later plain setVisibility(VISIBLE)
            // shows the view opaque.
            view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1f);
                }
            });
        }
    }
}
