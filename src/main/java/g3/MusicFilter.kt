/*
 * register always adds the receiver for the status request and the four song actions. When the
 * context is a Service, it also registers the bridge for player broadcasts. The bridge records
 * each player's audio session in a shared map and turns every broadcast into a MusicInfo sent as
 * musicAction. unregister must get the same kind of context, since it removes the bridge only for
 * a Service.
 */
package g3

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.audiofx.AudioEffect
import android.os.Build
import app.eq.media.IntentFactory
import equalizer.songinfo.ActionNames

/**
 * Registers a receiver for the app's song actions and the status request. A service's
 * registration also turns the players' audio-session and metadata broadcasts into a MusicInfo
 * sent as musicAction to this package.
 */
class MusicFilter {

    companion object {
        /** The audio session each player announced, by package. */
        private val sessions = HashMap<String?, Int>()

        /** A player that announced its audio session: its session ids can be applied. */
        @JvmStatic
        fun isSupported(packageName: String?) = sessions.containsKey(packageName)
    }

    private val bridge = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The package comes from the effect extra or else a plain "package" extra and may be
            // null; HashMap accepts null as a key.
            val pkg = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME) ?: intent.getStringExtra("package")
            if (intent.action == AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION) {
                // A broadcast without the session extra records 0.
                sessions[pkg] = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0)
            }
            // Three states: null when no "playing" extra came, so receivers can tell unknown from
            // false.
            val playing = if (intent.hasExtra("playing")) intent.getBooleanExtra("playing", false) else null
            // A package with no recorded session gets 0. For example, a metachanged broadcast
            // arriving before any open-session one sends session 0.
            val info = MusicInfo(sessions[pkg] ?: 0, pkg, intent.getStringExtra("track"),
                intent.getStringExtra("artist"), intent.getStringExtra("album"), playing)
            // Every received broadcast is resent, open-session ones too, with null song fields.
            context.sendBroadcast(IntentFactory.createPackageIntent(context,
                ActionNames.instance.musicAction(context)).putExtra("music", info))
        }
    }

    fun register(context: Context, receiver: BroadcastReceiver) {
        val names = ActionNames.instance
        val filter = IntentFilter("ask.com.kuxun.equalizer.eq.status")
        listOf(names.musicAction(context), names.songInfoAction(context), names.playingAction(context),
            names.clearAction(context)).forEach { filter.addAction(it) }
        registerExported(context, receiver, filter)
        if (context is Service) {
            val players = IntentFilter(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
            players.addAction("com.android.music.metachanged")
            players.addAction("com.android.music.playstatechanged")
            registerExported(context, bridge, players)
        }
    }

    fun unregister(context: Context, receiver: BroadcastReceiver) {
        context.unregisterReceiver(receiver)
        if (context is Service) {
            context.unregisterReceiver(bridge)
        }
    }

    // Other apps send the status request and the players' broadcasts.
    private fun registerExported(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        // From API 33, a receiver for non-system broadcasts must say whether it is exported;
        // RECEIVER_EXPORTED lets other apps' broadcasts arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
