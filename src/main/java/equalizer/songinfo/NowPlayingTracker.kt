/*
 * One shared store holds the key, and songKey and currentPackageName read the same value.
 * setSongKey accepts null, which is distinct from the empty starting value.
 */
package equalizer.songinfo

/**
 * Remembers which player's song is shown; MediaKeyController reads it to pick its key path.
 */
class NowPlayingTracker private constructor() {

    companion object {
        val store = NowPlayingTracker()

        fun getInstance() = store
    }

    private var key: String? = ""

    /** The current player's package, "" when no song is shown. */
    val songKey: String? get() = key

    fun setSongKey(songKey: String?) {
        key = songKey
    }

    fun currentPackageName(): String? = key
}
