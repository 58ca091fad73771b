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
import io.landaria.player.vk.plugin.VkState

/**
 * Базовый класс аудио-сущности
 */
abstract class AbsAudio : Parcelable, DataMarker, SearchItem {
    abstract val durationMs: Long
    abstract val duration: Int
    abstract val title: String
    abstract val artist2: String?
    abstract val artistName: String
    abstract val album: String
    abstract val artist: String
    abstract val url: String
    abstract val genre: String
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
     * Throws unless a subclass overrides it.
     */
    open val albumArt: String
        get() = throw UnsupportedOperationException()
    open val year: Int
        get() = 0
    open val isAvailable
        get() = false

    abstract fun setPosition(position: Int)
    abstract fun isInCache(isBig: Boolean, playlistName: String? = null, playlistId: Int? = null): Boolean
    abstract fun setCoverPath(coverPath: String)
    protected abstract fun createCoverProvider(isBig: Boolean): () -> String?

    companion object {
        // Only a VkState scopes the cache lookup by playlist title and id. Any other state, or
        // null, passes null for both.
        fun isInCacheFor(audio: AbsAudio, isBig: Boolean, state: AbsState<*>?): Boolean {
            val vkState = state as? VkState
            return audio.isInCache(isBig, vkState?.title, vkState?.getItemId())
        }
    }

    fun getCoverUrl(big: Boolean = true): Observable<String> {
        // A missing cover becomes an empty string, because RxJava does not allow a callable to
        // emit null.
        return Observable.fromCallable { getCoverUrlSync(big) ?: "" }
    }

    /**
     * Big and small covers get their own provider and a different size flag. The provider is
     * created anew on each call.
     */
    fun getCoverUrlSync(isBig: Boolean = true): String? {
        return CoverUtils.getCoverPathOrFallback(
                artist2,
                artistName,
                title,
                createCoverProvider(isBig),
                if (isBig) 0 else 1,
                false
        )
    }

    override val name: String
        get() = artistName

    /**
     * For search items, the title stream carries the small cover URL rather than the track title.
     */
    override val titleStream: Observable<String>
        get() = getCoverUrl(false)

    override val subtitle: String?
        get() = title

    override val count: Int
        get() = 2130772437

    /**
     * Null when artist2 is null.
     */
    override val description: String?
        get() = artist2?.getArtistOrDefault()

    val fullTitle: String
        get() {
            val artist = artist2.getArtistOrDefault()
            if (title.isEmptyOrUnknown()) {
                return artist
            }
            return "$artist - $title"
        }

    override fun toString(): String {
        return "AbsAudio() {" + artist2 + " - " + artistName + "}"
    }
}
