/*
 * The setting lives in the "marquee" prefs file and defaults to on. setState shows or hides the
 * view by the setting, then calls setPlaying. setPlaying starts the view only when it is playing
 * and the setting is on, and it remembers the started view weakly. release stops that remembered
 * view and forgets it.
 */
package g4;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.fenvaro.marquee.MarqueeSmallCircleView;
import com.fenvaro.marquee.view.MarqueeView;

import java.lang.ref.WeakReference;

/**
 * Keeps the marquee settings the user picks on the marquee screen (on or off) and applies them to
 * the marquee views. The main marquee runs only while it is on and music plays.
 */
public final class MarqueeHelper {
    private static final String PREFS = "marquee";
    private static final String KEY_ENABLED = "enabled";

    /** The marquee that was last started, so release can stop it. */
    private static WeakReference<MarqueeView> runningView = new WeakReference<>(null);

    private MarqueeHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** Applies the saved settings to the marquee, then runs or stops it for the play state. */
    public static void setState(Context context, MarqueeView view, boolean playing) {
        // GONE rather than INVISIBLE, so a disabled marquee takes no layout space.
        view.setVisibility(isEnabled(context) ? View.VISIBLE : View.GONE);
        setPlaying(context, view, playing);
    }

    public static void setPlaying(Context context, MarqueeView view, boolean playing) {
        // With the setting off, the view is stopped even while music plays.
        if (playing && isEnabled(context)) {
            view.start();
            runningView = new WeakReference<>(view);
        } else {
            view.stop();
        }
    }

    /** Shows in the drawer's small circle whether the marquee is on. */
    public static void init(Context context, MarqueeSmallCircleView circleView) {
        circleView.setMarqueeOn(isEnabled(context));
    }

    public static void release() {
        MarqueeView view = runningView.get();
        if (view != null) {
            view.stop();
        }
        runningView.clear();
    }
}
