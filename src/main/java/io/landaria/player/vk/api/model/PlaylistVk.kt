/*
 * Models a music playlist as a SearchItem and builds it from several JSON shapes: a camelCase
 * object (fromJson, parsePlaylistVk), a snake_case response holding a playlists array
 * (parseAllPlaylistsVk), and an array of positional arrays (parseUserPlaylistsVk). The parsers set
 * readOnly when no edit hash is present and fall back to a follow hash, and editHashIfEditable and
 * hasEditHash read that flag back. Identity rests on id, ownerId and title alone. parsePlaylistVk
 * uses splitTitle to derive a subtitle when the input gives none.
 */
package io.landaria.player.vk.api.model

import io.reactivex.Observable
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Utils.decodeHtml
import io.landaria.player.vk.api.parseList
import io.landaria.player.vk.api.parseListWithIndex
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections

class PlaylistVk(val authorName: String? = null,
                 val covers: List<String> = Collections.emptyList(),
                 val id: Long,
                 val ownerId: Long,
                 title: String,
                 override val description: String? = null,
                 val editHash: String? = null,
                 val trackCount: Int? = null,
                 private val readOnly: Boolean = false,
                 private var followed: Boolean = false,
                 val tracks: List<VkAudio>? = null,
                 val objectId: String? = null,
                 val listens: Int? = null,
                 val moreTrackText: String? = null,
                 val accessHash: String? = null,
                 override val subtitle: String? = null) : SearchItem {

    /**
     * Mutable, yet used by equals and hashCode; changing it while the instance sits in a hash set
     * or map key makes it unreachable there.
     */
    var title = title

    override val name: String?
        get() = title

    // Theme attribute resource id
    override val count: Int
        get() = 2130772437

    val isReadOnly: Boolean
        get() = readOnly

    /**
     * Returns editHash only when readOnly is true; otherwise null even if editHash holds a value.
     */
    val editHashIfEditable: String?
        get() = if (readOnly) editHash else null

    var isFollowed: Boolean
        get() = followed
        set(value) {
            followed = value
        }

    /**
     * This is true only when the playlist is read-only and its hash is non-empty.
     */
    fun hasEditHash(): Boolean = !editHashIfEditable.isNullOrEmpty()

    /**
     * Emits one value: the first cover URL, or an empty string when covers is empty.
     */
    override val titleStream: Observable<String>
        get() = Observable.just(if (covers.isNotEmpty()) covers[0] else "")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires an exact class match, so a subclass instance never equals a PlaylistVk.
        if (javaClass != other?.javaClass) return false

        other as PlaylistVk

        if (id != other.id) return false
        if (ownerId != other.ownerId) return false
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        var result = id.hashCode()
        result = 31 * result + ownerId.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    companion object {
        fun fromJson(json: String): PlaylistVk {
            val jsonObject = JSONObject(json)
            // Only the camelCase keys are read here. A missing id, ownerId, title or editHash
            // throws JSONException. Since readOnly is false, editHashIfEditable is null.
            return PlaylistVk(jsonObject.optString("authorName").decodeHtml(), Collections.emptyList(), jsonObject.getLong("id"), jsonObject.getLong("ownerId"), jsonObject.getString("title").decodeHtml(), null, jsonObject.getString("editHash"), 0, false)
        }

        fun parsePlaylistVk(o: JSONObject): PlaylistVk {
            // Tracks are parsed only when a list key exists; otherwise null rather than an empty
            // list.
            val tracks = if (o.has("list")) VkAudio.parseJsonList(o) else null
            // A non-empty editHash keeps isFollowed false; otherwise followHash is stored instead
            // and isFollowed becomes true, which later feeds readOnly, not the followed field.
            var editHash = o.optString("editHash")
            val isFollowed: Boolean
            if (editHash.isNullOrEmpty()) {
                editHash = o.optString("followHash")
                isFollowed = true
            } else {
                isFollowed = false
            }
            val ownerId = o.optLong("ownerId")
            val id = o.optLong("id")
            var objectId = o.optString("object")
            if (objectId.isNullOrEmpty()) {
                // Example: ownerId 5 and id 12 give audio_playlist5_12; missing keys make optLong
                // return 0, giving audio_playlist0_0.
                objectId = "audio_playlist${ownerId}_${id}"
            }

            val title = o.optString("title").decodeHtml()
            var subtitle = o.optString("subTitle")?.decodeHtml()
            val newTitle: String
            // Treats the literal text "null" the same as a blank subtitle.
            if (subtitle.isNullOrBlank() || subtitle == "null") {
                // With no usable subtitle, the title is split at its first four-space run into
                // title and subtitle.
                val newLayout = splitTitle(title)
                newTitle = newLayout.first
                subtitle = newLayout.second
            } else {
                newTitle = title
            }
            val mCovers = o.optJSONArray("covers")?.parseListWithIndex { getString(it) } ?: arrayListOf()
            // Uses the single coverUrl only when the covers array is absent or empty and coverUrl
            // is non-empty.
            val covers = if (mCovers.isEmpty() && !o.optString("coverUrl").isNullOrEmpty()) {
                arrayListOf(o.optString("coverUrl"))
            } else mCovers

            // trackCount is 0 when totalCount is missing; readOnly takes the followHash decision
            // made above.
            return PlaylistVk(
                    authorName = o.optString("authorName")?.decodeHtml(),
                    covers = covers,
                    id = id,
                    ownerId = ownerId,
                    title = newTitle,
                    description = o.optString("description")?.decodeHtml(),
                    editHash = editHash,
                    trackCount = o.optInt("totalCount", 0),
                    readOnly = isFollowed,
                    followed = o.optBoolean("isFollowed"),
                    tracks = tracks,
                    objectId = objectId,
                    listens = o.optInt("listens"),
                    moreTrackText = o.optString("moreTrackTxt"),
                    accessHash = o.optString("accessHash"),
                    subtitle = subtitle)
        }

        fun parseAllPlaylistsVk(json: String): ArrayList<PlaylistVk> {
            val jsonObject = JSONObject(json)
            // getJSONObject and getJSONArray throw JSONException when response or playlists is
            // missing, as do getLong and getString per entry.
            return jsonObject
                    .getJSONObject("response")
                    .getJSONArray("playlists")
                    .parseList {
                        val mEditHash = it.optString("edit_hash")
                        // An absent or empty edit_hash marks the entry read-only and stores
                        // follow_hash as its hash instead.
                        val isReadOnly = mEditHash.isNullOrEmpty()
                        PlaylistVk(it.optString("author_name").decodeHtml(),
                                it.optJSONArray("covers")?.parseListWithIndex { getString(it) }
                                        ?: Collections.emptyList(),
                                it.getLong("id"),
                                it.getLong("owner_id"),
                                it.getString("title").decodeHtml(),
                                null,
                                if (isReadOnly) it.optString("follow_hash") else mEditHash,
                                it.optInt("size"),
                                isReadOnly,
                                it.optBoolean("is_followed"))
                    }
        }

        fun parseUserPlaylistsVk(json: String): ArrayList<PlaylistVk> {
            // Each element is an array read by position: 0 owner id, 1 id, 2 title, 4 edit hash;
            // other fields keep their defaults, so readOnly is false.
            return JSONArray(json).parseListWithIndex {
                val playlist = getJSONArray(it)
                PlaylistVk(id = playlist.getLong(1),
                        ownerId = playlist.getLong(0),
                        title = playlist.getString(2),
                        editHash = playlist.getString(4))
            }
        }

        fun splitTitle(title: String): Pair<String, String?> {
            // Example: "Rock    Live" gives ("Rock", "Live"); a title without four consecutive
            // spaces is returned whole with a null subtitle.
            val sep = title.indexOf("    ")
            val newTitle = if (sep != -1) title.substring(0, sep).trim() else title
            val subtitle = if (sep != -1)
                // The substring starts at the separator itself, so trim removes the four spaces
                // and any further surrounding whitespace.
                title.substring(sep, title.length).trim()
            else
                null
            return Pair(newTitle, subtitle)
        }
    }
}
