/*
 * The single instance builds each action from the caller's package name and a fixed suffix through
 * ActionNameBase's combine. Sender and receiver therefore get the same string as long as both pass
 * this app's context. MusicFilter registers all four.
 */
package equalizer.songinfo

import android.content.Context
import app.eq.media.ActionNameBase

/**
 * The app's own song broadcasts, named after the package like PackageActions' actions.
 */
class ActionNames private constructor() : ActionNameBase() {

    companion object {
        val instance = ActionNames()
    }

    /** A player's MusicInfo in the "music" extra, for EqSongInfo's data receiver. */
    fun musicAction(context: Context) = combine(context.packageName, ".MUSIC_ACTION")

    /** The song title and artist EqSongInfo hands to the music rows. */
    fun songInfoAction(context: Context) = combine(context.packageName, ".SONG_INFO_ACTION")

    /** The play state found by EqSongInfo's poll, in the "isPlaying" extra. */
    fun playingAction(context: Context) = combine(context.packageName, ".PLAYING_ACTION")

    /** The song info was reset to "unknow". */
    fun clearAction(context: Context) = combine(context.packageName, ".CLEAR_ACTION")
}
