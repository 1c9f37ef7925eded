/*
 * Keeps a static application context, so permission checks can run without the caller's context.
 * isGranted reports false until hold has run and again after clear.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Whether the runtime permissions that n4.PermissionHelper asks for are granted. It holds the
 * application context that PermissionHelper.init gives it until clear.
 */
public final class PermissionUtil {
    private static Context context;

    private PermissionUtil() {
    }

    public static void hold(Context context) {
        // Holding the application context rather than the activity does not keep a screen alive
        // after it closes.
        PermissionUtil.context = context.getApplicationContext();
    }

    public static boolean isGranted() {
        // True only when all apply: the context is held, notifications are allowed (this counts
        // only from API 33), and RECORD_AUDIO is granted.
        return context != null && (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS))
                && granted(Manifest.permission.RECORD_AUDIO);
    }

    public static void clear(Context context) {
        PermissionUtil.context = null;
    }

    private static boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
