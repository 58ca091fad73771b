/*
 * Holds one lyrics entry and builds entries from two JSON response shapes. A nested list of text
 * objects becomes entries tagged with id -3, while the other response yields entries with id 0,
 * with artist and title split from one combined field. All text is HTML-decoded.
 */
package io.landaria.player.Datas.json

import io.landaria.player.Utils.decodeHtml
import com.squareup.moshi.Json
import io.landaria.player.vk.api.parseList
import org.json.JSONObject

data class LyricsData(
        @field:Json(name = "lyrics") var lyrics: String,
        @field:Json(name = "artist") var artist: String,
        @field:Json(name = "title") var title: String,
        @field:Json(name = "id") var id: Long
) {

    /**
     * Holds only for the value made by empty(); entries from parseLyrics carry id -3 and never
     * match.
     */
    val isEmpty
        get() = lyrics.isEmpty() && artist.isEmpty() && title.isEmpty() && id == 0L

    companion object {

        fun empty() = LyricsData("", "", "", 0L)

        fun parseLyrics(json: JSONObject): LyricsData {
            val lyrics = (json.getString("text")).decodeHtml()
            val artist = (json.getString("artist")).decodeHtml()
            val title = (json.getString("title")).decodeHtml()
            return LyricsData(lyrics, artist, title, -3L)
        }

        fun parseLyricsList(json: String): List<LyricsData> {
            val datas = mutableListOf<LyricsData>()

            val names = JSONObject(json).getJSONArray("response")

            for (i in 0 until names.length()) {
                val item = names.getJSONObject(i)

                // Splits on an en dash with surrounding spaces, keeping any later dashes in the
                // title. For example, "A – B – C" gives artist "A" and title "B – C"; without a
                // dash the whole string becomes the artist and the title is empty.
                val song = item.optString("_title").split(" \u2013 ", limit = 2)
                val length = song.size

                val artist = if (song.isNotEmpty()) song[0] else ""
                val title_ = if (length == 2) song[1] else ""

                val lyrics = item.getJSONObject("lyrics_data").getJSONObject("body").getString("html").decodeHtml()

                datas += LyricsData(lyrics, (artist).decodeHtml(),
                        (title_).decodeHtml(),
                        0L)
            }
            return datas
        }

        /**
         * Reads the extra texts from response.more_texts. A current_track object at the root
         * level, when present, is put first in the list.
         */
        fun parseList(json: String): ArrayList<LyricsData> {
            val root = JSONObject(json)

            val moreTexts = root.getJSONObject("response").getJSONArray("more_texts").parseList(LyricsData::parseLyrics)
            val currentTrack = root.optJSONObject("current_track")
            if (currentTrack != null) {
                moreTexts.add(0, parseLyrics(currentTrack))
            }
            return moreTexts
        }
    }
}
