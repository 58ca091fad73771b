/*
 * Editable tag details for a track, together with a table of genre ids and names, parsed from a
 * JSON response object.
 */
package io.landaria.player.vk.data

import org.json.JSONArray
import org.json.JSONObject

data class VkTagData(
        var artist: String?,
        var title: String?,
        var genreId: Int,
        var lyrics: String?,
        val privacy: Boolean,
        val autocover: Boolean,
        val genres: Map<Int, String>) {

    /**
     * A genre id missing from the table gives an empty name.
     */
    val genreName: String
        get() = genres[genreId] ?: ""

    companion object {
        fun parse(s: String): VkTagData {
            val jsonObject = JSONObject(s)
            val response = jsonObject.getJSONObject("response")

            val jsonArray = response.getJSONArray("genres")
            // LinkedHashMap keeps the genres in response order.
            val map = LinkedHashMap<Int, String>()
            for (i in 0 until jsonArray.length()) {
                // Each genre is an [id, name] array; the casts throw if the id is not an Int or
                // the name is not a String.
                val array = jsonArray.get(i) as JSONArray
                map.put(array.get(0) as Int, array.get(1) as String)
            }

            // The getters throw JSONException on absent keys, so artist, title, genre, text,
            // privacy and autocover must all be present.
            return VkTagData(
                    response.getString("artist"),
                    response.getString("title"),
                    response.getInt("genre"),
                    response.getString("text"),
                    response.getBoolean("privacy"),
                    response.getBoolean("autocover"),
                    map)
        }
    }
}
