package x5;

import android.app.Activity;

/**
 * Stand-in for the in-app interstitial ad helper (ad SDK not part of this build). No ad is shown,
 * and a given callback runs at once, as after a closed ad.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static AdHelper create(Activity activity) {
        return new AdHelper();
    }

    public void show(Runnable onClosed) {
        if (onClosed != null) {
            onClosed.run();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
