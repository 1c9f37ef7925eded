/*
 * Sends an implicit broadcast with the boolean in the "status" extra; the caller decides the value
 * and when to answer.
 */
package equalizer.songinfo

import android.content.Context
import android.content.Intent

/**
 * Answers "ask.com.kuxun.equalizer.eq.status" with whether any effect is on.
 */
class EqBroadcaster private constructor() {

    companion object {
        val instance = EqBroadcaster()
    }

    fun sendStatus(context: Context, enabled: Boolean) {
        context.sendBroadcast(Intent("com.kuxun.equalizer.eq.status").putExtra("status", enabled))
    }
}
