/*
 * Turns feed JSON into Feed objects: parseFeedList reads the response envelope and its items, and
 * parseFeed builds each post, recursing into copy_history for reposts. A post is dropped as null
 * when it has no audio list and no playlist, and its reposts do not all carry music as judged by
 * allHaveContent. Images, signer and playlist come from optional fields, while object and
 * source_id must be present.
 */
package io.landaria.player.vk.api.model

import io.landaria.player.vk.api.parseListWithIndex
import org.json.JSONArray
import org.json.JSONObject
import java.util.regex.Pattern

public data class Feed(val id: String,
                var time: String,
                val sourceName: String,
                val sourcePhoto: String?,
                val vkAudios: List<VkAudio>,
                var signer: Profile?,
                var images: List<FeedImages>?,
                var liked: Boolean,
                var shared: Boolean,
                var postId: Long,
                val sourceId: Long,
                val text: String,
                var playlistVk: PlaylistVk?,
                var likesAmount: Int,
                var shareAmount: Int,
                val copyHistory: List<Feed>?) {

    companion object {

        /**
         * Holds the sizes of one photo in the order x_, y_, z_, w_ in which parseFeed adds them,
         * so getFirstImage returns the earliest present size, or null when no size had both width
         * and height.
         */
        data class FeedImages(val images: Array<FeedImage>) {
            fun getFirstImage() = if (images.isEmpty()) null else images[0]
        }

        data class FeedImage(val imageUrl: String, val width: Int, val height: Int)

        fun parseFeedList(json: String): PagedItemsResponse<Feed> {
            val jsonObject = JSONObject(json).getJSONObject("response")

            val totalCount = jsonObject.optInt("count_all")
            val items = jsonObject.getJSONArray("items").parseListWithIndex {
                parseFeed(getJSONObject(it))
            }

            /**
             * The offset is read from _nextOffset, falling back to nextOffset when the first is
             * missing or empty.
             */
            var nextOffset = jsonObject.optString("_nextOffset")
            if (nextOffset.isNullOrEmpty()) {
                nextOffset = jsonObject.optString("nextOffset")
            }

            return PagedItemsResponse(
                    totalCount,
                    nextOffset,
                    items,
                    json
            )
        }


        fun parseFeed(o: JSONObject): Feed? {
            val copyHistoryArray = o.optJSONArray("copy_history")
            val copyHistory = copyHistoryArray?.parseListWithIndex {
                parseFeed(getJSONObject(it))
            }
            val vkAudios = o.optJSONArray("audio_list")?.parseListWithIndex {
                VkAudio.parseFromJsonArray(getJSONArray(it))
            }

            val playlistJson = o.optJSONObject("playlist")
            val playlist = if (playlistJson != null) PlaylistVk.parsePlaylistVk(playlistJson) else null
            // allHaveContent is false for a missing copy_history but true for an empty array, so
            // an empty array keeps a post that has neither audio nor playlist.
            if (vkAudios == null && !allHaveContent(copyHistory) && playlist == null)
                return null

            val signerJson = o.optJSONObject("signer")
            val signer = if (signerJson != null) Profile(id = signerJson.getLong("id"), name = signerJson.getString("name")) else null

            val objectId = o.getString("object")
            // The object id is split on underscores and its second part becomes postId, so -12_345
            // gives 345; an id without an underscore fails at parts[1].
            val parts = objectId.split('_')
            val images = o.optJSONArray("photo")?.parseListWithIndex {
                val jsonObject = getJSONObject(it)

                val base = jsonObject.optString("base")
                val images = ArrayList<FeedImage>()

                // Each size array holds a path, width and height. The code appends .jpg, prefixes
                // a relative path with base, and skips a size missing either dimension, which is
                // read as -1.
                fun addImage(array: JSONArray?) {
                    if (array != null) {
                        var url = array.getString(0) + ".jpg"
                        if (!url.startsWith("http"))
                            url = base + url
                        val width = array.optInt(1, -1)
                        val height = array.optInt(2, -1)
                        if (width != -1 && height != -1)
                            images.add(FeedImage(url, width, height))
                    }
                }

                addImage(jsonObject.optJSONArray("x_"))
                addImage(jsonObject.optJSONArray("y_"))
                addImage(jsonObject.optJSONArray("z_"))
                addImage(jsonObject.optJSONArray("w_"))

                FeedImages(images.toTypedArray())
            }

            // Collapses a newline followed by spaces into a bare newline, trimming indentation at
            // line starts.
            val text = Pattern.compile("\n +").matcher(o.optString("text")).replaceAll("\n")
            return Feed(objectId,
                    o.optString("time"),
                    o.optString("source_name"),
                    o.optString("source_photo"),
                    vkAudios ?: emptyList(),
                    signer,
                    images,
                    o.optBoolean("like_my"),
                    o.optBoolean("share_my"),
                    parts[1].toLong(),
                    o.getLong("source_id"),
                    text,
                    playlist,
                    o.optInt("like_num"),
                    o.optInt("share_num"),
                    copyHistory
            )
        }

        /**
         * A repost counts as having content when it has any audio or a playlist whose tracks are
         * not null.
         */
        fun allHaveContent(copyHistory: List<Feed>?): Boolean {
            return copyHistory?.all { f ->
                f.vkAudios.isNotEmpty() || f.playlistVk?.tracks != null
            } == true
        }
    }
}
