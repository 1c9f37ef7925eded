/*
 * Reads and writes the boost level in the private "volume_prefs" preferences. apply writes in the
 * background. A level never saved reads as 0, meaning no boost.
 */
package util;

import android.content.Context;

/**
 * The stored volume boost: percent points above the maximum system volume (0 = no boost).
 */
public class VolumePrefs {

    public static int getBoostLevel(Context context) {
        return context.getSharedPreferences("volume_prefs", Context.MODE_PRIVATE).getInt("boost_level", 0);
    }

    public static void saveBoostLevel(Context context, int level) {
        context.getSharedPreferences("volume_prefs", Context.MODE_PRIVATE).edit().putInt("boost_level", level).apply();
    }
}
