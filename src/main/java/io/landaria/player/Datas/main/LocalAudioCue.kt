/*
 * Extends LocalAudio with a cue-sheet segment: start and end times plus a track number inside a
 * larger file. Its parcel layout is the parent's fields followed by these three ints, and equality
 * adds them to the parent's title-and-path check.
 */
package io.landaria.player.Datas.main

import android.os.Parcel
import android.os.Parcelable

open class LocalAudioCue : LocalAudio {
    /**
     * Set only by the constructors, while timeEnd stays publicly writable.
     */
    var timeStart: Int = 0
        private set
    var timeEnd: Int = 0
    final override val trackNumber: Int

    val trackNumber2: Int
        get() = trackNumber

    constructor(album: String?, artist: String?, title: String, url: String, aid: Long, genre: String?,
                totalTime: Int, bitrate: Int, year: Int, timeStart: Int, timeEnd: Int, trackNumber: Int) :
            super(album, artist, title, url, aid, genre, totalTime, bitrate, year) {
        this.timeStart = timeStart
        this.timeEnd = timeEnd
        this.trackNumber = trackNumber
    }

    /**
     * super(`in`) consumes the parent's fields first, so the three ints here are read in the same
     * order writeToParcel appends them.
     */
    protected constructor(`in`: Parcel) : super(`in`) {
        this.timeStart = `in`.readInt()
        this.timeEnd = `in`.readInt()
        this.trackNumber = `in`.readInt()
    }

    override fun describeContents(): Int {
        return LocalAudio.VERSION
    }

    /**
     * Cues cut from one file share title and path, so the segment times and track number are what
     * tell them apart.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null || javaClass != obj.javaClass) return false
        if (!super.equals(obj)) return false

        val audioCue = obj as LocalAudioCue?

        return if (timeStart != audioCue!!.timeStart) false else if (timeEnd != audioCue.timeEnd) false else trackNumber == audioCue.trackNumber
    }

    /**
     * Extends the parent hash with the same three values that equals compares.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + timeStart
        result = 31 * result + timeEnd
        result = 31 * result + trackNumber
        return result
    }

    override fun toString(): String {
        return "AudioCue{" +
                "timeStart=" + timeStart +
                ", timeEnd=" + timeEnd +
                ", trackNumber=" + trackNumber +
                "} " + super.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(timeStart)
        dest.writeInt(timeEnd)
        dest.writeInt(trackNumber)
    }

    companion object {
        private const val serialVersionUID = 2L
        @JvmField val CREATOR: Parcelable.Creator<LocalAudioCue> = object : Parcelable.Creator<LocalAudioCue> {
            override fun createFromParcel(source: Parcel): LocalAudioCue {
                return LocalAudioCue(source)
            }

            override fun newArray(size: Int): Array<LocalAudioCue?> {
                return arrayOfNulls(size)
            }
        }
    }
}
