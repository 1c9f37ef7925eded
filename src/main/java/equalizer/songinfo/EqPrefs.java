/*
 * Every accessor opens the "eq_prefs" file through the given context and writes with apply, so
 * nothing is cached here and saves are asynchronous. Band gains are stored as text made by
 * Preset.joinBands and read back with Preset.parseBands. They are keyed by band count, so
 * five-band and ten-band settings are kept apart and switching modes swaps between them.
 */
package equalizer.songinfo;

import android.content.Context;
import android.content.SharedPreferences;

import eqconfig.EqBandConfig;
import model.Preset;

/**
 * Stored effect settings: band gains (one list per band count, whole dB), bass and virtualizer
 * strengths (0..1000), reverb level and the boost warning flag.
 */
public class EqPrefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("eq_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Gains for the current band count; all 0 until saved.
     */
    public static int[] getBandGains(Context context) {
        int count = EqBandConfig.getBandCount();
        // For example, with ten-band mode active the key is band_gains_10, and a list saved under
        // band_gains_5 is not read.
        String saved = prefs(context).getString("band_gains_" + count, null);
        // The fallback's length equals count; a parsed list has whatever length was stored.
        return saved != null ? Preset.parseBands(saved) : new int[count];
    }

    /**
     * Saved under the array's own band count.
     */
    public static void saveBands(Context context, int[] bands) {
        // Keyed by the array's length, not the current mode, so a five-element array always lands
        // under band_gains_5.
        prefs(context).edit().putString("band_gains_" + bands.length, Preset.joinBands(bands)).apply();
    }

    public static int getBassStrength(Context context) {
        return prefs(context).getInt("bass_strength", 0);
    }

    public static void setBassStrength(Context context, int strength) {
        prefs(context).edit().putInt("bass_strength", strength).apply();
    }

    public static int getVirtualizerStrength(Context context) {
        return prefs(context).getInt("virtualizer_strength", 0);
    }

    public static void setVirtualizerStrength(Context context, int strength) {
        prefs(context).edit().putInt("virtualizer_strength", strength).apply();
    }

    public static short getReverbLevel(Context context) {
        return (short) prefs(context).getInt("reverb_level", 0);
    }

    /**
     * True until the user confirms the warning before jumping to the maximum boost.
     */
    public static boolean isBoostWarningEnabled(Context context) {
        // Defaults to true, so the warning shows until it is turned off once.
        return prefs(context).getBoolean("boost_warning", true);
    }

    public static void setBoostWarningEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("boost_warning", enabled).apply();
    }
}
