/*
 * Parcelable so it can travel in an Intent extra. The private Parcel constructor must read the
 * fields in the order writeToParcel writes them: session, package, title, artist, album, then the
 * playing flag.
 */
package g3

import android.os.Parcel
import android.os.Parcelable

/**
 * What a player told about its song and audio session; null fields were not told.
 */
class MusicInfo(
    val sessionId: Int,
    val packageName: String?,
    val title: String?,
    val artist: String?,
    val album: String?,
    val isPlaying: Boolean?
) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readString(),
        parcel.readString(), parcel.readString(), parcel.readValue(Boolean::class.java.classLoader) as Boolean?)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(sessionId)
        dest.writeString(packageName)
        dest.writeString(title)
        dest.writeString(artist)
        dest.writeString(album)
        // writeValue keeps a null play state through the parcel, and readValue returns it as null
        // again.
        dest.writeValue(isPlaying)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MusicInfo> {
            override fun createFromParcel(parcel: Parcel) = MusicInfo(parcel)

            override fun newArray(size: Int) = arrayOfNulls<MusicInfo>(size)
        }
    }
}
