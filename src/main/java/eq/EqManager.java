/*
 * One process-wide instance holds the switches in public fields. load fills them; each setter
 * updates its field and then saves the key with apply, which writes asynchronously. Reading a
 * field never touches storage, so every field keeps Java's false or 0 until load runs. savePage
 * writes through the prefs kept by load, while the other setters look the same file up again
 * through the context they receive.
 */
package eq;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The persisted switches of the app: equalizer, bass boost, virtualizer, vibration, the page shown
 * last and ten-band mode. load must run before the first read, from the app's start.
 */
public class EqManager {
    private static final String PREFS = "eq_manager";
    private static final EqManager INSTANCE = new EqManager();

    /**
     * Writing a public field directly skips storage, so the value is lost on the next load; the
     * setters keep field and file in step.
     */
    public boolean enabled;
    public boolean bassEnabled;
    public boolean virtualizerEnabled;
    public boolean vibrateEnabled;
    public int savedPage;
    private boolean tenBandMode;
    private SharedPreferences prefs;

    public static EqManager getInstance() {
        return INSTANCE;
    }

    public void load(Context context) {
        // The application context is used, so the stored prefs hold no activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        enabled = prefs.getBoolean("eq_enabled", false);
        bassEnabled = prefs.getBoolean("bass_enabled", false);
        virtualizerEnabled = prefs.getBoolean("virtualizer_enabled", false);
        // Vibration defaults to on; every other switch defaults to off and the page to 0.
        vibrateEnabled = prefs.getBoolean("vibrate_enabled", true);
        savedPage = prefs.getInt("saved_page", 0);
        tenBandMode = prefs.getBoolean("ten_band_mode", false);
    }

    public void setEqEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
        save(context, "eq_enabled", enabled);
    }

    public void setBassEnabled(Context context, boolean enabled) {
        this.bassEnabled = enabled;
        save(context, "bass_enabled", enabled);
    }

    public void setVirtualizerEnabled(Context context, boolean enabled) {
        this.virtualizerEnabled = enabled;
        save(context, "virtualizer_enabled", enabled);
    }

    public void setVibration(Context context, boolean enabled) {
        this.vibrateEnabled = enabled;
        save(context, "vibrate_enabled", enabled);
    }

    /**
     * Ten-band mode; EffectMode, TenEqManager, EqSupport and EqBandConfig all read this flag.
     */
    public void setSlaveMode(Context context, boolean tenBands) {
        this.tenBandMode = tenBands;
        save(context, "ten_band_mode", tenBands);
    }

    public boolean isTenBandMode() {
        return tenBandMode;
    }

    public void savePage(int page) {
        savedPage = page;
        // Needs load to have run first, since prefs is assigned only there.
        prefs.edit().putInt("saved_page", page).apply();
    }

    private void save(Context context, String key, boolean value) {
        // Same file name as load, so load in a later run reads what is saved here.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
