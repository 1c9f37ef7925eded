/*
 * Tracks what music the device is playing and keeps a sound-effect controller and listeners in
 * step with it. A coroutine started by registerListenerPlayStatus polls AudioManager.isMusicActive
 * every 600 ms. On each change it re-applies the effect switches, notifies playingListener and
 * broadcasts the playing state. Song broadcasts come in through the receiver returned by
 * getDataReceiver and are posted to a main-looper handler. Message 0 updates and rebroadcasts the
 * song and artist; for packages that MusicFilter supports it then queues message 1, 600 ms later,
 * to pass the audio session id on. A 200 ms clear timer and a 1600 ms guard decide when stale song
 * info is wiped.
 */
package equalizer.songinfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.TextView
import audio.effect.SoundEffectController
import common.AppLog
import g3.MusicFilter
import g3.MusicInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Either constructor argument may be null. Without a context nothing is broadcast and
 * updateMusicState returns at once. Without a controller, session ids and status queries go to
 * statusListener instead.
 */
class EqSongInfo(context: Context?, private val effectController: SoundEffectController?) {

    /**
     * Loop condition for checkMusic. registerListenerPlayStatus sets it and
     * unregisterListenerPlayStatus clears it.
     */
    private var running = true
    private val context: Context? = context
    private val audioManager: AudioManager? =
        context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    private var musicActive = false
    private var job: Job? = null
    private val syncEqualizerHandler = Handler(Looper.getMainLooper())
    private val tryRunnable = Runnable { tryRun(this.effectController) }
    /**
     * Package of the last MusicInfo seen. It keeps its old value when a message carries no
     * MusicInfo, so later package checks in handleSongInfo then apply to the previous sender.
     */
    private var songOutputPackageName: String? = ""
    private var songName = "unknow"
    private var artistName = "unknow"
    private var songInfoPending = false // set once a song info event has been received
    /**
     * Title, artist and album last reported by the one player package that handleSongInfo treats
     * specially. They are compared with the current message to decide whether its title is kept.
     */
    private var songNameTmp = "unknow"
    private var artistNameTmp = "unknow"
    private var albumNameTmp = ""
    private val clearHandler = Handler(Looper.getMainLooper())
    private val clearRunnable = Runnable { clearSongInfo() }
    /**
     * Runs on the main looper. what=0 carries a fresh song broadcast; what=1 is the delayed
     * session follow-up that handleSongInfo queues for supported packages.
     */
    private val songInfoHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> handleSongInfo(msg)
                1 -> {
                    msg.data.getParcelable<MusicInfo>("music_info")?.let { musicInfo ->
                        val sessionId = musicInfo.sessionId
                        run {
                            // While music is audible, a session id of 0 is ignored, so a player
                            // reporting no session does not replace the controller's current one.
                            // The return leaves handleMessage.
                            val isPlaying: Boolean = audioManager?.isMusicActive == true

                            AppLog.logMessage("isMusicActive=${isPlaying}_sessionId=${sessionId}")

                            if (isPlaying && sessionId == 0) {
                                return
                            }
                        }
                        run {
                            sessionListener?.onSessionChanged(musicInfo.sessionId)

                            // apply yields the non-null controller, so the run branch is reached
                            // only when there is no controller; the session id then goes to
                            // statusListener.
                            effectController?.apply {
                                CoroutineScope(Dispatchers.Default).launch {
                                    setSessionId(musicInfo.sessionId)
                                }
                            } ?: run {

                                statusListener?.onSessionChanged(musicInfo.sessionId)
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * False for 1600 ms after each handled song message; while it is false, clearSongInfo does
     * nothing.
     */
    private var canClear = true
    private val canClearHandler = Handler(Looper.getMainLooper())
    private val canClearRunnable = Runnable { enableClear() }

    init {

        // Seeds musicActive from the current audio state, so the first poll reports only a real
        // change.
        CoroutineScope(Dispatchers.Default).launch {
            musicActive = audioManager?.isMusicActive == true
        }
    }

    private suspend fun checkMusic() {
        while (running) {
            // Waits before each check, so the first reading comes 600 ms after registration.
            // Cancelling the job ends the loop at this delay, even before running is read.
            delay(600)
            updateMusicState()
        }
    }

    private fun updateMusicState() {
        val mgr = audioManager ?: return
        // A failing query counts as not playing.
        val active = try {
            mgr.isMusicActive
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        // Everything below runs only on a transition, never on repeated readings of the same
        // state.
        if (active != musicActive) {
            if (active) {
                // On API 34 or later with no specific session (id 0), playback starting re-applies
                // the stored switches. With all three effects on, only the master switch is set.
                // With some on, the master is set and each effect gets its own flag: equalizer on,
                // bass off, virtualizer off turns the master and the equalizer on and bass and
                // virtualizer off. With none on, nothing is called.
                effectController?.let { ctrl ->

                    if (SoundEffectController.apiGate.isApi34OrLater() && ctrl.sessionId == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && AppConfig.instance.isNowPlayingEnabled()) {
                            val eqEnabled = ctrl.equalizerEnabled
                            val bassEnabled = ctrl.bassBoostEnabled
                            val virtualizerEnabled = ctrl.virtualizerEnabled
                            if (eqEnabled && bassEnabled && virtualizerEnabled) {
                                ctrl.setEqEffectEnable(true)
                            } else if (eqEnabled || bassEnabled || virtualizerEnabled) {
                                ctrl.setEqEffectEnable(true)
                                ctrl.setEqualizerEnabled(eqEnabled)
                                ctrl.setBassBoostEnabled(bassEnabled)
                                ctrl.setVirtualizerEnabled(virtualizerEnabled)
                            }
                        }
                    }

                }
            }
            if (!active) {
                // Below API 34 the same re-application happens when playback stops rather than
                // when it starts, and without the SDK and now-playing checks.
                effectController?.let { ctrl ->
                    if (!SoundEffectController.apiGate.isApi34OrLater() && ctrl.sessionId == 0) {

                        val eqEnabled = ctrl.equalizerEnabled
                        val bassEnabled = ctrl.bassBoostEnabled
                        val virtualizerEnabled = ctrl.virtualizerEnabled
                        if (eqEnabled && bassEnabled && virtualizerEnabled) {
                            ctrl.setEqEffectEnable(true)
                        } else if (eqEnabled || bassEnabled || virtualizerEnabled) {
                            ctrl.setEqEffectEnable(true)
                            ctrl.setEqualizerEnabled(eqEnabled)
                            ctrl.setBassBoostEnabled(bassEnabled)
                            ctrl.setVirtualizerEnabled(virtualizerEnabled)
                        }
                    }

                }
                // statusListener hears from polling only when playback stops.
                statusListener?.onPlaybackChanged()
            }
            musicActive = active
            // Called on the polling coroutine's thread, not the main thread.
            playingListener?.onPlayingChanged(musicActive)
            if (musicActive) {
                // Song info is wiped 200 ms after playback starts, unless a song message cancels
                // the timer first or one arrived in the last 1600 ms (canClear false).
                clearHandler.postDelayed(clearRunnable, 200)
            }
            try {
                context?.apply {
                    // The intent is limited to this app's own package.
                    val intent = Intent(ActionNames.instance.playingAction(this))
                        .setPackage(this.packageName)
                        .putExtra("isPlaying", musicActive)
                    this.sendBroadcast(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Applies one song message, then decides whether to rebroadcast it, starts the clear guard and
     * queues the session follow-up. A null MusicInfo, from a failed parse, still reaches the
     * broadcast step with isMusicNull true and the previous names.
     */
    private fun handleSongInfo(msg: Message) {
        msg.data.getParcelable<MusicInfo>("music_info").apply {
            if (this != null) {
                songOutputPackageName = this.packageName
            }
        }
        // For this one player package the fields are stashed in the tmp copies. A message that
        // explicitly says it is not playing ends processing here with nothing broadcast; a null
        // isPlaying carries on.
        if (msg.data.getParcelable<MusicInfo>("music_info") != null && "com.samsung.android.app.music.chn" == songOutputPackageName) {

            if (msg.data.getParcelable<MusicInfo>("music_info")!!.title != null) {
                songNameTmp = msg.data.getParcelable<MusicInfo>("music_info")?.title!!
                Log.v("TAGF", "tmpName value = $songNameTmp")
                if (msg.data.getParcelable<MusicInfo>("music_info")?.album != null) {
                    albumNameTmp = msg.data.getParcelable<MusicInfo>("music_info")?.album!!
                }
            }

            if (msg.data.getParcelable<MusicInfo>("music_info")!!.artist != null) {
                artistNameTmp = msg.data.getParcelable<MusicInfo>("music_info")?.artist!!
            }
            if (msg.data.getParcelable<MusicInfo>("music_info")!!.isPlaying != null) {
                if (!msg.data.getParcelable<MusicInfo>("music_info")!!.isPlaying!!) return
            }
        }

        // A supported player that reports session 0 is treated as carrying no usable song info:
        // the names stay as they were and no song broadcast is sent, though the later steps still
        // run.
        val audioSessionNull = (msg.data.getParcelable<MusicInfo>("music_info") != null) && msg.data.getParcelable<MusicInfo>("music_info")!!.sessionId == 0 && MusicFilter.isSupported(songOutputPackageName)
        if (msg.data.getParcelable<MusicInfo>("music_info") != null && !audioSessionNull) {
            if (msg.data.getParcelable<MusicInfo>("music_info")!!.title != null) {

                songName = msg.data.getParcelable<MusicInfo>("music_info")?.title!!
            }
            if (msg.data.getParcelable<MusicInfo>("music_info")!!.artist != null) {

                artistName = msg.data.getParcelable<MusicInfo>("music_info")?.artist!!
            }
            // Non-null fields overwrite the names, while a null title or artist keeps the previous
            // value. Any pending clear is cancelled.
            songInfoPending = true
            clearHandler.removeCallbacks(clearRunnable)
        }

        // For that player the title is kept only when the stored artist and album match the
        // stashed ones; otherwise it becomes "unknow". For example, stashed album "A" and message
        // album "A" keep songNameTmp, but a null message album never equals the stashed string, so
        // the title becomes "unknow".
        if ("com.samsung.android.app.music.chn" == songOutputPackageName) {
            songName =  if (artistName == artistNameTmp && albumNameTmp.equals(msg.data.getParcelable<MusicInfo>("music_info")?.album)) {
                songNameTmp
            } else {
                "unknow"
            }
        }

        // For this package nothing further happens, not even the clear guard, unless music is
        // audible.
        if (("com.musixmatch.android.lyrify" == songOutputPackageName)) {
            if (!(audioManager?.isMusicActive == true)) return
        }

        context?.apply {
            if (!audioSessionNull) {
                val songInfoIntent = Intent(ActionNames.instance.songInfoAction(this))
                songInfoIntent.setPackage(this.packageName)
                songInfoIntent.putExtra("isMusicNull", msg.data.getParcelable<MusicInfo>("music_info") == null)
                songInfoIntent.putExtra("name", songName)
                songInfoIntent.putExtra("artist", artistName)
                songInfoIntent.putExtra("isStatePlayer", msg.data.getParcelable<MusicInfo>("music_info")?.isPlaying)
                songInfoIntent.putExtra("currentPackageName", songOutputPackageName)
                try {
                    this.sendBroadcast(songInfoIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.v("TAGF", "send song info ---> ${songName}_$artistName")

                songOutputPackageName?.let {
                    // An empty package keeps the stored song key, because resolvePackage then
                    // returns the fallback.
                    NowPlayingTracker.store.setSongKey(resolvePackage(it, NowPlayingTracker.store.songKey))
                }

            }
        }


        // Blocks clearing for 1600 ms. Restarting the timer means a burst of messages keeps the
        // block until 1600 ms after the last one.
        canClear = false
        canClearHandler.removeCallbacks(canClearRunnable)
        canClearHandler.postDelayed(canClearRunnable, 1600)


        // Unsupported packages stop here unless music is audible.
        if (!MusicFilter.isSupported(songOutputPackageName) && !(audioManager?.isMusicActive == true)) {
            return
        }
        msg.data.getParcelable<MusicInfo>("music_info")?.apply {
            val pkg = this.packageName

            // On devices that pass the brand check, two hard-coded players that report playing
            // also trigger onPlaybackChanged.
            if (AppConfig.instance.isNowPlayingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && "samsung" == Build.BRAND) {
                if ("com.samsung.android.app.music.chn" == pkg || "com.google.android.music" == pkg) {
                    if (this.isPlaying == true) {
                        statusListener?.onPlaybackChanged()
                    }
                }
            }
            // Since apply is inline, this return leaves handleSongInfo, not just the apply block.
            if (!MusicFilter.isSupported(pkg)) {
                return
            }
            val message = Message.obtain()
            val bundle = Bundle()
            bundle.putParcelable("music_info", this)
            message.data = bundle
            message.what = 1
            // The same MusicInfo is sent again as what=1 after 600 ms, for the session step in
            // songInfoHandler.
            songInfoHandler.sendMessageDelayed(message, 600)
        }
    }

    /**
     * Ends the guard and drops any clear still pending, so a clear scheduled during the guard
     * never runs later.
     */
    private fun enableClear() {
        canClear = true
        clearHandler.removeCallbacks(clearRunnable)
    }

    /**
     * Resets both names to "unknow", empties the song key and broadcasts the clear action, but
     * only outside the guard window.
     */
    private fun clearSongInfo() {
        if (canClear) {
            songName = "unknow"
            artistName = "unknow"
            NowPlayingTracker.store.setSongKey("")
            context?.let {
                try {
                    val intent = Intent(ActionNames.instance.clearAction(it)).setPackage(it.packageName)
                    it.sendBroadcast(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Each call launches a new polling coroutine and replaces the stored job.
     */
    fun registerListenerPlayStatus() {
        running = true
        job = CoroutineScope(Dispatchers.Default).launch {
            checkMusic()
        }
    }

    /**
     * Stops polling and the clear timers, and resets the song key.
     */
    fun unregisterListenerPlayStatus() {
        syncEqualizerHandler.removeCallbacks(tryRunnable)
        running = false
        job?.cancel()
        clearHandler.removeCallbacks(clearRunnable)
        canClearHandler.removeCallbacks(canClearRunnable)
        NowPlayingTracker.store.setSongKey("")
    }

    /**
     * Runs on Dispatchers.Default and turns the master effect on only when at least one effect is
     * enabled.
     */
    private fun tryRun(effectController: SoundEffectController?) {
        CoroutineScope(Dispatchers.Default).launch {
            effectController?.let {
                if (it.anyEnabled) {
                    AppLog.logEvent()
                    it.setEqEffectEnable(true)
                }
            }
        }
    }

    /**
     * Exposes dataReceiver; this class does not register it itself.
     */
    fun getDataReceiver(): BroadcastReceiver = dataReceiver

    private val dataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.apply {
                try {
                    val action = this.action
                    if (action == ActionNames.instance.musicAction(context)) {
                        songInfoPending = true
                        // Lets the extras be unparceled with MusicInfo's class loader. A failing
                        // read yields null, and that null is still posted.
                        setExtrasClassLoader(MusicInfo::class.java.classLoader)
                        val musicInfo = try {
                            getParcelableExtra<MusicInfo?>("music")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }

                        val message = Message.obtain().apply {
                            val bundle = Bundle()
                            bundle.putParcelable("music_info", musicInfo)
                            data = bundle
                            what = 0
                        }
                        // Delivered to handleSongInfo on the main looper after 100 ms.
                        songInfoHandler.sendMessageDelayed(message, 100)
                    }
                    // Status queries are answered with whether any effect is on, or passed to
                    // statusListener when there is no controller.
                    if (action == "ask.com.kuxun.equalizer.eq.status") {
                        effectController?.let {
                            EqBroadcaster.instance.sendStatus(context, it.anyEnabled)
                        } ?: run {
                            statusListener?.onStatusRequested()
                        }
                    }

                } catch (e: ClassCastException) {
                    Log.e("TAGF","dataReceiver ClassCastException !")
                    e.printStackTrace()
                } catch (e: Exception) {
                    Log.e("TAGF","dataReceiver Exception !")
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Handles the same two actions but without song text. MusicInfo goes straight to the session
     * step, with no 100 or 600 ms delay and no skipping of session 0 while music plays.
     */
    private val noDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            intent?.apply {
                try {
                    val action = this.action
                    when (action) {
                        ActionNames.instance.musicAction(context) -> {
                            val musicInfo = try {
                                this.getParcelableExtra<MusicInfo?>("music")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            if (musicInfo != null) {
                                val pkg = musicInfo.packageName
                                if (AppConfig.instance.isNowPlayingEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && "samsung" == Build.BRAND) {
                                    if ("com.samsung.android.app.music.chn" == pkg || "com.google.android.music" == pkg) {
                                        if (musicInfo.isPlaying == true) {
                                            statusListener?.onPlaybackChanged()
                                        }
                                    }
                                }
                                sessionListener?.onSessionChanged(musicInfo.sessionId)
                                effectController?.apply {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        setSessionId(musicInfo.sessionId)
                                    }
                                } ?: run {

                                    statusListener?.onSessionChanged(musicInfo.sessionId)
                                }

                            }

                        }
                        "ask.com.kuxun.equalizer.eq.status" -> {
                            effectController?.let {
                                EqBroadcaster.instance.sendStatus(context, it.anyEnabled)
                            } ?: run {
                                statusListener?.onStatusRequested()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Returns the last stored value, which is "unknow" before any song and after a clear.
     */
    fun getArtistName(): String = artistName

    fun getSongName(): String = songName

    private var statusListener: StatusListener? = null

    /**
     * Takes the controller's place when it is null: session ids and status queries arrive here.
     * onPlaybackChanged also fires when polling sees playback stop and for the hard-coded players.
     */
    interface StatusListener {
        fun onSessionChanged(sessionId: Int)
        fun onPlaybackChanged()
        fun onStatusRequested()
    }

    private var playingListener: PlayingListener? = null

    interface PlayingListener {
        fun onPlayingChanged(playing: Boolean)
    }

    fun setPlayingListener(listener: PlayingListener?) {
        playingListener = listener
    }

    private var sessionListener: SessionListener? = null

    interface SessionListener {
        fun onSessionChanged(sessionId: Int)
    }

    fun setSessionListener(listener: SessionListener?) {
        sessionListener = listener
    }


    companion object Companion {
        // Reads a song info broadcast into the views; returns [package, has music, playing]
        fun parseSongInfo(
            intent: Intent,
            trackName: TextView?,
            trackArtist: TextView?
        ): Array<String> {
            // These defaults give ["", "0", "0"] when there are no extras. When isMusicNull is
            // false the views are filled; a null name leaves a non-empty view as it is and fills
            // an empty one with "unknow". A missing playing flag reads as false, giving "0".
            var hasMusic = "0"
            var pkgName = ""
            var musicState = "0"

            intent.extras?.let { bundle ->
                pkgName = bundle.getString("currentPackageName") ?: ""
                if (!bundle.getBoolean("isMusicNull")) {
                    val name = bundle.getString("name")
                    val artist = bundle.getString("artist")

                    if (bundle.getBoolean("isStatePlayer", false)) {
                        musicState = "1"
                    }

                    trackName?.let {
                        if (name != null) {
                            it.text = name
                        } else if (it.text.isNullOrEmpty()) {
                            it.text = "unknow"
                        }
                    }
                    trackArtist?.let {
                        if (artist != null) {
                            it.text = artist
                        } else if (it.text.isNullOrEmpty()) {
                            it.text = "unknow"
                        }
                    }
                    hasMusic = "1"
                }
            }

            return arrayOf(pkgName, hasMusic, musicState)
        }

        fun resetTrackViews(tvSong: TextView?, tvArtist: TextView?) {
            tvSong?.text = "unknow"
            tvArtist?.text = "unknow"
        }

        /**
         * Reads the flag at index 1 of parseSongInfo's result.
         */
        fun hasMusic(info: Array<String>): Boolean = info[1] == "1"

        /**
         * An empty packageName falls back to the second value: ("", "a") gives "a", ("b", "a")
         * gives "b".
         */
        fun resolvePackage(packageName: String, fallback: String?): String? = if (packageName == "") fallback else packageName
    }

}
