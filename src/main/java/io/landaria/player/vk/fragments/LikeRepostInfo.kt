/*
 * Holds the like and repost counts for an item, plus whether the current user liked or reposted
 * it, parsed from a JSON string; -1 in both counts marks the empty value.
 */
package io.landaria.player.vk.fragments

import org.json.JSONException
import org.json.JSONObject

data class LikeRepostInfo(
        val likesAmount: Int,
        val liked: Boolean,
        val sharedAmount: Int,
        val shared: Boolean
) {
    fun isEmpty(): Boolean {
        return likesAmount == -1 && sharedAmount == -1
    }

    companion object Factory {

        fun empty(): LikeRepostInfo {
            return LikeRepostInfo(-1, false, -1, false)
        }

        fun parse(json: String): LikeRepostInfo {
            try {
                val b = JSONObject(json)
                // optInt and optBoolean yield 0 and false for missing keys, so only JSON that
                // fails to parse produces empty().
                val likes = b.optInt("like_num")
                val liked = b.optBoolean("like_my")

                val reposts = b.optInt("share_num")
                val userReposted = b.optBoolean("share_my")

                return LikeRepostInfo(likesAmount = likes, liked = liked, sharedAmount = reposts, shared = userReposted)
            } catch (e: JSONException) {
                return empty()
            }

        }
    }

}
