/*
 * Collects the runtime permissions that are still missing and requests them in one system dialog
 * under REQUEST_CODE. It then turns the user's answer into a refresh of the running EqService's
 * notification. init also hands the activity to PermissionUtil, whose later checks depend on it,
 * so init must run before those checks. handlePermissionsResult reuses the check in
 * handleActivityResult, so both paths act only on this helper's code and only while notifications
 * are enabled.
 */
package n4;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fenvaro.equalizer14.service.EqService;

import java.util.ArrayList;
import java.util.List;

import util.PermissionUtil;

/**
 * Asks for the runtime permissions the app uses: posting notifications (API 33+) for the
 * service's notification, and RECORD_AUDIO for the visualizers. The visualizer pages check
 * RECORD_AUDIO themselves when they resume after the answer.
 */
public final class PermissionHelper {
    public static final int REQUEST_CODE = 1001;

    private PermissionHelper() {
    }

    public static void init(Activity activity) {
        PermissionUtil.hold(activity);
        List<String> missing = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices never ask
        // for it.
        if (Build.VERSION.SDK_INT >= 33 && !isGranted(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!isGranted(activity, Manifest.permission.RECORD_AUDIO)) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // Skips the request when everything is granted, so no dialog appears.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * True when an answer to this helper's request leaves notifications allowed: the caller then
     * shows the service's notification again.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode) {
        return requestCode == REQUEST_CODE && NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /** Hands an allowed notification on to the running service, which shows it again. */
    public static void handlePermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        // An empty grantResults means the request was interrupted, so it is ignored. The service
        // may not be running, hence the null check before updateTheme.
        if (grantResults.length > 0 && handleActivityResult(activity, requestCode) && EqService.getInstance() != null) {
            EqService.getInstance().updateTheme();
        }
    }

    private static boolean isGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
