package af;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for the cross-promotion and update helper (promotion library not part of this build).
 * There are no promoted apps, so updatePromotion hides the entry; checkUpdate opens this app's
 * store page, where an update is offered.
 */
public final class AppHelper {

    private AppHelper() {
    }

    public static void updatePromotion(Activity activity, ViewGroup layout, ImageView icon, TextView info) {
        layout.setVisibility(View.GONE);
    }

    public static void checkUpdate(Activity activity) {
        openStorePage(activity);
    }

    /** Opens this app's page in the store app, or in the browser when no store app is there. */
    public static void openStorePage(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
