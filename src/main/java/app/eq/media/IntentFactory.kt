/*
 * Builds an intent for the given action and limits its delivery to this app's own package.
 */
package app.eq.media

import android.content.Context
import android.content.Intent

class IntentFactory {

    companion object {
        fun createPackageIntent(context: Context, action: String) =
            Intent(action).setPackage(context.packageName)
    }
}
