/*
 * Reports whether the current default locale lays text out right to left, reading the locale again
 * on every call.
 */
package app.eq.media

import android.text.TextUtils
import android.view.View
import java.util.Locale

class LayoutDirectionHelper {

    companion object {
        fun isRtl(): Boolean =
            when (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())) {
                View.LAYOUT_DIRECTION_RTL -> true
                else -> false
            }
    }
}
