/*
 * Lazily creates one shared holder of this app's package name using double-checked locking, and
 * derives action strings from that name.
 */
package app.eq.media

import android.content.Context

class PackageActions private constructor(context: Context?) : ActionNameBase() {

    companion object {
        @Volatile
        private var instance: PackageActions? = null

        fun getInstance(context: Context?) = instance ?: synchronized(this) {
            instance ?: PackageActions(context).also { instance = it }
        }
    }

    private var packageName: String = "com.example.eq"

    init {
        // Without a context the placeholder name stays, and later getInstance calls ignore
        // whatever context they pass.
        this.packageName = context?.packageName ?: packageName
    }

    val startForegroundAction get() = combine(packageName,".EXECUTE_START_FOREGROUND")
}
