/*
 * Both conditions must hold, so on Android 9 and below the answer is false even if the stored
 * switch says ten bands. EffectMode, TenEqManager and EqBandConfig all defer to this check.
 */
package equalizer.songinfo;

import android.os.Build;

import eq.EqManager;

/**
 * Ten bands need DynamicsProcessing and the drawer switch, which shows from Android 10 (API 29).
 */
public class EqSupport {
    private static final EqSupport INSTANCE = new EqSupport();

    public static EqSupport getInstance() {
        return INSTANCE;
    }

    public boolean supportsTenBands() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && EqManager.getInstance().isTenBandMode();
    }
}
