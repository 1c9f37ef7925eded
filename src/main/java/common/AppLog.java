/*
 * Static wrappers over android.util.Log that write under one tag, with a separate tag for loudness
 * lines, so a filter on either tag shows one stream. logMessage behaves exactly like info.
 */
package common;

import android.util.Log;

/**
 * The app's log over android.util.Log; loudness lines have their own tag. Messages may be null
 * (an exception's message), which android.util.Log refuses, so they go through String.valueOf.
 */
public class AppLog {
    private static final String TAG = "EqEffect";
    private static final String LOUDNESS_TAG = "EqLoudness";

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void verbose(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void loudness(String message) {
        Log.d(LOUDNESS_TAG, String.valueOf(message));
    }

    public static void error(Throwable e) {
        // e itself must not be null, because its message is read before anything is logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logMessage(String message) {
        info(message);
    }

    /**
     * Logs the place it is called from.
     */
    public static void logEvent() {
        // Index 1 of a new Throwable's stack trace is the frame that called logEvent, since index
        // 0 is logEvent itself.
        Log.i(TAG, "event at " + new Throwable().getStackTrace()[1]);
    }

    /**
     * android.util.Log writes every line at once, so nothing is left to flush.
     */
    public static void flush() {
    }
}
