/*
 * Holds no state: isSlave asks EqSupport each time, so it follows both the switch and the Android
 * version.
 */
package equalizer.songinfo;

/**
 * The effects run in "slave" mode while ten-band mode is on.
 */
public class EffectMode {
    private static final EffectMode INSTANCE = new EffectMode();

    public static EffectMode getInstance() {
        return INSTANCE;
    }

    public boolean isSlave() {
        return EqSupport.getInstance().supportsTenBands();
    }
}
