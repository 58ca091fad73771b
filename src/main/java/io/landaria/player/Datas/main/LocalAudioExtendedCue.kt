/*
 * Adds a last-modified value to LocalAudioCue, stored as one more int at the end of the parcel
 * after all inherited fields, so readers and writers must keep it last.
 */
package io.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

class LocalAudioExtendedCue : LocalAudioCue {

    val lastModifTime: Int

    constructor(inn: Parcel) : super(inn) {
        this.lastModifTime = inn.readInt()
    }

    /**
     * Takes year as the last argument, unlike the parent, and passes it on in the parent's year
     * position.
     */
    constructor(album: String?, artist: String?, title: String, url: String, aid: Long,
                genre: String?, totalTime: Int, bitrate: Int, timeCueStart: Int,
                timeCueEnd: Int, trackNumberInCue: Int, lastModifTime: Int, year: Int)
        : super(album, artist, title, url, aid, genre, totalTime, bitrate, year, timeCueStart, timeCueEnd, trackNumberInCue) {
        this.lastModifTime = lastModifTime
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(lastModifTime)
    }

    companion object {
        /**
         * Declared as a LocalAudioCue creator, but each object and array it makes is a
         * LocalAudioExtendedCue; the cast in newArray matches the declared return type.
         */
        @JvmField val CREATOR: Parcelable.Creator<LocalAudioCue> = object : Parcelable.Creator<LocalAudioCue> {
            override fun createFromParcel(source: Parcel): LocalAudioExtendedCue {
                return LocalAudioExtendedCue(source)
            }

            @Suppress("UNCHECKED_CAST")
            override fun newArray(size: Int): Array<LocalAudioCue?> {
                return arrayOfNulls<LocalAudioExtendedCue>(size) as Array<LocalAudioCue?>
            }
        }
    }
}
