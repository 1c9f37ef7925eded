/*
 * A single stateless instance that asks android.util.Log whether the EqEffect tag, the tag AppLog
 * writes under, is loggable at DEBUG each time it is called.
 */
package common;

import android.util.Log;

/**
 * Developer switches, turned on per device with adb: setprop log.tag.EqEffect DEBUG.
 */
public class FeatureSwitch {
    private static final FeatureSwitch INSTANCE = new FeatureSwitch();

    public static FeatureSwitch getInstance() {
        return INSTANCE;
    }

    /**
     * Diagnostic toasts, such as the engine falling back to session 0.
     */
    public boolean isToastEnabled() {
        return Log.isLoggable("EqEffect", Log.DEBUG);
    }
}
