package x5;

import android.app.Activity;

/**
 * Stand-in for the runner that shows an interstitial ad before an action (ad SDK not part of this
 * build). No ad is shown: the action runs at once.
 */
public final class AdRunner {

    private AdRunner() {
    }

    public static void run(Activity activity, Runnable action) {
        action.run();
    }
}
