/*
 * Represents a VK audio track for the player, built from positional JSON arrays, database cursors
 * or a Parcel. Identity is the owner and audio id pair. The hash string, availability code and
 * album fields drive playability, cache lookups and metadata refresh, while offline and cache
 * state are asked of VkDB on each call. Several AbsAudio accessors are mapped onto other fields;
 * for example, duration returns the bitrate and size returns the duration in seconds, so callers
 * of the base type see these values under those names. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package io.landaria.player.vk.api.model

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.vk.api.parseListWithIndex
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.helpers.VkDB
import org.json.JSONArray
import org.json.JSONObject

class VkAudio(
        title: String,
        val ownerId: Long = 0L,
        val audioId: Long = 0L,
        var artistTitle: String? = null,
        val coverUrl: String? = null,
        duration: Int = 0,
        var lyricsId: Long = 0L,
        val oldUrl: String? = null,
        val hash: String? = null,
        var availableToPlay: Int = 1,
        @Transient private var bitrate: Int = -1,
        album: String? = null) : AbsAudio() {

    private var trackTitle: String = title
    val durationSec: Int = duration
    private var albumTitle: String? = album


    /**
     * The cursor parser stores "unknown album" for an empty column, and this getter turns that
     * marker back into null; setAlbum and refreshFromDb can store any value.
     */
    override val album: String?
        get() = if (albumTitle == "unknown album") null else albumTitle

    override val fileName: String?
        get() = null

    override val artist: String?
        get() = null

    override val artist2: String?
        get() = artistTitle

    override val duration: Int
        get() = bitrate

    override fun setBitrate(value: Int) {
        bitrate = value
    }

    override val size: Int
        get() = durationSec

    /**
     * True only when the hash has a non-empty second segment after '/'. "a/b" gives true, while
     * "a/", "a" and a null hash give false.
     */
    fun hasUrlHash() = hash?.split('/')?.elementAtOrNull(1)?.isNotEmpty() == true


    override fun createCoverProvider(big: Boolean): () -> String? {
        // Only the small cover has a URL; a request for the big cover always yields null.
        return { if (big) null else coverUrl }
    }

    /**
     * Owner and audio id joined by '_', so owner 5 and audio 7 give "5_7"; genre returns the same
     * key.
     */
    override val albumArt: String
        get() = "$ownerId" + "_" + audioId

    override val genre: String
        get() = "$ownerId" + "_" + audioId

    override val artistName: String
        get() = trackTitle

    override val durationMs: Long
        get() = audioId

    /** The cached file of the track, or "" while it is not saved. */
    override val path: String
        get() = getCachedPath() ?: ""

    fun getUrlHolder() = VkUrlHolder(audioId, ownerId)

    /**
     * Codes 0 and -2 choose the unavailable text; every other code chooses the private text.
     */
    override val placeholderCover: String
        get() = if (availableToPlay == 0 ||
                availableToPlay == -2) {
            ResourceUtils.getStringById(R.string.audio_unavailable)
        } else ResourceUtils.getStringById(R.string.audio_private)


    override fun setAlbum(album: String?) {
        albumTitle = album
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as VkAudio
        return audioId == other.audioId && ownerId == other.ownerId
    }

    override fun hashCode(): Int {
        // Hashes only audioId, folding its high 32 bits into the low ones, so objects that are
        // equal by both ids always share a hash.
        return (audioId xor audioId.ushr(32)).toInt()
    }

    /**
     * First '/' segment of the hash, so "a/b" gives "a"; null when there is no hash.
     */
    fun getHashKey() = hash?.split('/')?.getOrNull(0)

    override val isUnplayable: Boolean
        get() = availableToPlay == 0 ||
                availableToPlay == -1

    fun isMarkedUnavailable(): Boolean {
        return availableToPlay == -2 ||
                availableToPlay == -3
    }

    fun isOwnedByCurrentUser(): Boolean {
        // Loads the saved account on every call and compares its user id with this track's owner.
        return VkAccount.load().userId == ownerId
    }

    /**
     * Delegates to VkDB's offline-availability check, forwarding name and duration unchanged; both
     * may be null.
     */
    fun saveToCache(onlyConnection: Boolean, name: String? = null, duration: Int? = null): Boolean {
        return VkDB.instance.isAvailableOffline(this, onlyConnection, name, duration)
    }

    override fun isCached(checkLocal: Boolean) = saveToCache(checkLocal)

    fun getCachedPath(): String? {
        return VkDB.instance.getCachedPath(this)
    }

    /**
     * Moves codes to their marked forms: 1 and -1 become -3, and 0 becomes -2. Codes already -2 or
     * -3 stay, so afterwards isMarkedUnavailable holds for any of these five starting codes.
     */
    fun markUnavailable() {
        when (availableToPlay) {
            -1,
            1 -> {
                availableToPlay = -3
            }
            0 -> {
                availableToPlay = -2
            }
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the Parcel constructor exactly. bitrate is written even though
     * it is transient for Java serialization.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(trackTitle)
        dest.writeLong(ownerId)
        dest.writeLong(audioId)
        dest.writeString(artistTitle)
        dest.writeString(coverUrl)
        dest.writeInt(durationSec)
        dest.writeLong(lyricsId)
        dest.writeString(oldUrl)
        dest.writeString(hash)
        dest.writeInt(availableToPlay)
        dest.writeInt(bitrate)
        dest.writeString(albumTitle)
    }


    override val url: String?
        get() = null

    override val isLocal: Boolean
        get() = PlayingService.isOfflineMode() && !saveToCache(false)

    fun refreshFromDb(): Boolean {
        val audio = VkDB.instance.getCachedAudio(audioId, ownerId)
        // With no URL hash, album, artist and title all come from the cached row; with one, only
        // the album is refreshed. Returns false when the database has no row for this owner and
        // audio id.
        return if (audio != null) {
            if (!hasUrlHash()) {
                albumTitle = audio.album
                artistTitle = audio.artist2
                trackTitle = audio.artistName
            } else albumTitle = audio.album
            true
        } else false
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    protected constructor(`in`: Parcel) : this(title = `in`.readString()!!,
            ownerId = `in`.readLong(), audioId = `in`.readLong(),
            artistTitle = `in`.readString(),
            coverUrl = `in`.readString(),
            duration = `in`.readInt(), lyricsId = `in`.readLong(),
            oldUrl = `in`.readString(),
            hash = `in`.readString(),
            availableToPlay = `in`.readInt(),
            bitrate = `in`.readInt(),
            album = `in`.readString())

    override val isExplicit: Boolean
        get() = true

    override fun toString(): String {
        return "VkAudio(title='$trackTitle', ownerId=$ownerId, audioId=$audioId, artistTitle=$artistTitle, " +
                "duration=$durationSec, lyricsId=$lyricsId, oldUrl=$oldUrl, hash=$hash, " +
                "availableToPlay=$availableToPlay, album=$albumTitle)"
    }

    companion object {


        @JvmField val CREATOR: Parcelable.Creator<VkAudio> = object : Parcelable.Creator<VkAudio> {
            override fun createFromParcel(source: Parcel): VkAudio {
                return VkAudio(source)
            }

            override fun newArray(size: Int): Array<VkAudio?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Columns are read by index 1 to 12, and column 0 is not used. A null title becomes "",
         * and a null or empty album becomes the "unknown album" marker that the album getter
         * hides.
         */
        fun parseFromCursor(cursor: Cursor): VkAudio {
            return VkAudio(
                    hash = cursor.getString(1),
                    artistTitle = cursor.getString(3),
                    audioId = cursor.getLong(4),
                    duration = cursor.getInt(5),
                    coverUrl = cursor.getString(6),
                    lyricsId = cursor.getLong(7),
                    ownerId = cursor.getLong(8),
                    title = cursor.getString(9) ?: "",
                    bitrate = cursor.getInt(10),
                    availableToPlay = cursor.getInt(11),
                    album = cursor.getString(12).let { if (it.isNullOrEmpty()) "unknown album" else it }
            )
        }

        fun parseResponse(response: String): VkAudio? {
            // Returns null when the response has no "response" array; otherwise that array is
            // parsed as one track.
            return JSONObject(response).optJSONArray("response")?.run {
                parseFromJsonArray(this)
            }

        }

        fun parseFromJsonArray(array: JSONArray): VkAudio {
            // Element 14 is a comma-separated list whose first part becomes the cover URL, while
            // element 13 is kept whole as the hash.
            val hash = array.getString(14).split(',')
            return VkAudio(
                    title = array.getString(3),
                    lyricsId = array.getLong(9),
                    ownerId = array.getLong(1),
                    artistTitle = array.getString(4).trim(),
                    audioId = array.getLong(0),
                    coverUrl = hash.firstOrNull(),
                    oldUrl = array.optString(2),
                    duration = array.getInt(5),
                    hash = array.getString(13),
                    availableToPlay = array.optString(12)?.run {
                        // Element 12 sets the code to 0 only when it is longer than 10 characters
                        // and contains "claim". Shorter values give 1, as do missing ones, which
                        // optString returns as "".
                        if (length > 10) {
                            if (contains("claim")) 0
                            else 1
                        } else {
                            1
                        }
                    } ?: 1
            )
        }

        fun parseJsonList(obj: JSONObject): ArrayList<VkAudio> {
            // Each entry of "list" is a positional track array parsed by parseFromJsonArray.
            return obj.getJSONArray("list").parseListWithIndex {
                parseFromJsonArray(getJSONArray(it))
            }
        }

        fun parseJsonListString(response: String): ArrayList<VkAudio> {
            return parseJsonList(JSONObject(response))
        }
    }

}
