/*
 * Sends media key presses to the system through AudioManager. Every public command ends in
 * dispatchKey, which maps a MediaCommand to a key code and sends a down event followed by an up
 * event. After a skip, next and previous send an extra play/pause for the players listed in
 * musicPackages if nothing is playing. playPause takes a separate path for one device and player
 * pair: it checks playback on a background coroutine, then dispatches on the main thread.
 */
package app.eq.media

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import equalizer.songinfo.NowPlayingTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaKeyController {

    companion object {

        /**
         * Package names compared with the currently tracked playing package to decide whether next
         * or previous needs a follow-up play/pause.
         */
        private val musicPackages = arrayOf("com.htc.music",
            "com.samsung.android.app.music.chn")

        fun next(context: Context?) {
            dispatchKey(context, MediaCommand.NEXT)
            // isMusicActive is read right after the skip is sent, and if no music is active at
            // that moment a play/pause key is sent as well.
            if (isPlayingMusicApp()) {
                val audioManager =
                    context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager != null && !audioManager.isMusicActive) {
                    playPause(context)
                }
            }
        }

        fun playPause(context: Context?) {
            val packageName = NowPlayingTracker.getInstance().currentPackageName()
            if (Build.MODEL == "vivo X9Plus" && "com.android.music" == packageName) {
                val audioManager =
                    context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                // On this device/player pair an active playback is stopped instead of toggled
                CoroutineScope(Dispatchers.Default).launch {
                    // A null AudioManager falls through to the else branch, so play/pause is still
                    // dispatched in that case.
                    if (audioManager != null && audioManager.isMusicActive) {
                        withContext(Dispatchers.Main) { stop(context) }
                    } else {
                        withContext(Dispatchers.Main) {
                            dispatchKey(context,
                                MediaCommand.PLAY_PAUSE)
                        }
                    }
                }
            } else {
                dispatchKey(context, MediaCommand.PLAY_PAUSE)
            }
        }

        fun previous(context: Context?) {
            dispatchKey(context, MediaCommand.PREVIOUS)
            if (isPlayingMusicApp()) {
                val audioManager =
                    context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManager != null && !audioManager.isMusicActive) {
                    playPause(context)
                }
            }
        }

        fun stop(context: Context?) {
            dispatchKey(context, MediaCommand.STOP)
        }

        private fun isPlayingMusicApp(): Boolean {
            val playingPackage = NowPlayingTracker.getInstance().currentPackageName()
            return musicPackages.any {
                playingPackage == it
            }
        }

        private fun dispatchKey(context: Context?, key: MediaCommand?) {
            val eventTime = SystemClock.uptimeMillis()
            // A null command maps to no key code and returns without sending anything.
            val keyCode = when (key) {
                MediaCommand.NEXT -> KeyEvent.KEYCODE_MEDIA_NEXT
                MediaCommand.PREVIOUS -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                MediaCommand.PLAY_PAUSE -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                MediaCommand.STOP -> KeyEvent.KEYCODE_MEDIA_STOP
                else -> return
            }

            // Both events share one timestamp and a repeat count of 0, so together they form a
            // single complete press.
            val downEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0)
            val upEvent = KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0)

            // Nothing is sent when the context or its audio service is null.
            val manager = context?.applicationContext
                ?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
            if (manager != null) {
                try {
                    manager.dispatchMediaKeyEvent(downEvent)
                    manager.dispatchMediaKeyEvent(upEvent)
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        }
    }

    enum class MediaCommand {
        NEXT,
        PLAY_PAUSE,
        PREVIOUS,
        STOP
    }
}
