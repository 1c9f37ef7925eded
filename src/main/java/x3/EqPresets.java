/*
 * Gives the ten labels when EqBandConfig reports ten bands and the five labels for any other
 * count.
 */
package x3;

import eqconfig.EqBandConfig;
import equalizer.bassboost.volumeboost.R;

/**
 * Band labels and preset icons for the current band count.
 */
public class EqPresets {
    private static final String[] FIVE_BAND_LABELS = {"60Hz", "230Hz", "910Hz", "3.6kHz", "14kHz"};
    // The centre frequencies SoundEffectController gives the ten DynamicsProcessing bands.
    private static final String[] TEN_BAND_LABELS = {"31Hz", "62Hz", "125Hz", "250Hz", "500Hz", "1kHz", "2kHz", "4kHz", "8kHz", "16kHz"};

    public static String[] getBandLabels() {
        return getCount() == 10 ? TEN_BAND_LABELS : FIVE_BAND_LABELS;
    }

    public static int getCount() {
        return EqBandConfig.getBandCount();
    }

    /**
     * Index 0 marks a user preset (and "Custom"), index 1 a built-in one.
     */
    public static int[] getIconResIds() {
        // Builds a new array on each call, so a caller that changes it affects no one else.
        return new int[]{R.drawable.ic_preset_custom, R.drawable.ic_preset_music};
    }
}
