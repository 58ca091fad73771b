/*
 * Defines the abstract audio item that lists and search show, with subclasses supplying tags,
 * location and a cover provider. Cover lookup passes artist2, artistName, album and that provider
 * to CoverUtils, either synchronously or wrapped in an Observable. The SearchItem members map onto
 * audio fields: name is artistName, subtitle is the album, and titleStream is the small cover URL.
 */
package io.landaria.player.Datas.main

import android.os.Parcelable
import io.reactivex.Observable
import io.landaria.player.Datas.DataMarker
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.getArtistOrDefault
import io.landaria.player.Utils.isEmptyOrUnknown

/**
 * Базовый класс аудио-сущности
 */
abstract class AbsAudio : Parcelable, DataMarker, SearchItem {
    abstract val durationMs: Long
    abstract val duration: Int
    abstract val album: String?
    abstract val artist2: String?
    abstract val artistName: String
    abstract val fileName: String?
    abstract val artist: String?
    abstract val url: String?
    open val genre: String?
        get() = null
    abstract val path: String
    abstract val size: Int
    abstract val isLocal: Boolean
    abstract val isExplicit: Boolean

    open val placeholderCover: String?
        get() = ResourceUtils.getStringById(2131231217)
    open val trackNumber: Int
        get() = 0
    open val discNumber: Int
        get() = 0
    /**
     * Subclasses without album art must not read this, because the base getter throws.
     */
    open val albumArt: String
        get() = throw UnsupportedOperationException()
    open val year: Int
        get() = 0
    open val isUnplayable
        get() = false

    /**
     * Whether a downloaded copy of a streamed audio is kept; a local file is no download.
     */
    open fun isCached(checkLocal: Boolean) = false

    abstract fun setAlbum(album: String?)
    abstract fun setBitrate(value: Int)
    abstract fun createCoverProvider(isBig: Boolean): () -> String?

    fun getCoverUrl(big: Boolean = true): Observable<String> {
        // RxJava 2 does not allow null items, so a missing cover is emitted as an empty string.
        return Observable.fromCallable { getCoverUrlSync(big) ?: "" }
    }

    fun getCoverUrlSync(isBig: Boolean = true): String? {
        // The size code passed to CoverUtils is 0 for big covers and 1 for small ones.
        return CoverUtils.getCoverPathOrFallback(
                artist2,
                artistName,
                album,
                createCoverProvider(isBig),
                if (isBig) 0 else 1,
                false
        )
    }

    override val name: String
        get() = artistName

    override val titleStream: Observable<String>
        get() = getCoverUrl(false)

    override val subtitle: String?
        get() = album

    override val count: Int
        get() = 2130772437

    override val description: String?
        get() = artist2?.let { getArtistOrDefault(it) }

    val fullTitle: String
        get() {
            // Example: artist2 "A" and album "B" give "A - B"; an album that isEmptyOrUnknown
            // accepts gives only the artist.
            val artist = getArtistOrDefault(artist2)
            if (isEmptyOrUnknown(album)) {
                return artist
            }
            return "$artist - $album"
        }

    override fun toString(): String {
        return "AbsAudio() {" + artist2 + " - " + artistName + "}"
    }

    companion object {
        /**
         * Whether an audio the service cannot stream can still be played from its saved copy.
         */
        fun isAvailableFor(audio: AbsAudio, checkLocal: Boolean, state: AbsState<*>) = audio.isCached(checkLocal)
    }
}
