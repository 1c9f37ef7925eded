/*
 * Matching by model prefix counts every suffix variant of the two families; a null model answers
 * false.
 */
package equalizer.songinfo;

import android.os.Build;

public class DeviceQuirks {

    /**
     * Models whose loudness enhancer must follow the player's audio session, besides the two
     * SoundEffectController names: the other variants of the Galaxy S7 edge (SM-G935*) and the
     * Galaxy J3 Pro (SM-J311*).
     */
    public static boolean needsSessionUpdate() {
        String model = Build.MODEL;
        return model != null && (model.startsWith("SM-G935") || model.startsWith("SM-J311"));
    }
}
