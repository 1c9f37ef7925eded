package df;

import android.app.Activity;
import android.content.Context;

import af.AppHelper;

/**
 * Stand-in for the rating and promotion switch of the promotion library (not part of this build).
 * Promotion is off; rate opens this app's store page.
 */
public final class AppRateHelper {

    private AppRateHelper() {
    }

    public static boolean isPromotionEnabled(Context context) {
        return false;
    }

    public static void rate(Activity activity) {
        AppHelper.openStorePage(activity);
    }
}
