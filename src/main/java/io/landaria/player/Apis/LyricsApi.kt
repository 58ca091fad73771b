/*
 * Holds the lyrics request URL, which ends in q= so that callers append the query.
 */
package io.landaria.player.Apis

import io.landaria.player.BuildConfig

class LyricsApi {
    companion object {
        val method: String
        val url: String

        init {
            method = "lyrics2"
            url = "${BuildConfig.LYRICS_BASE_URL}api?method=$method&q="
        }
    }
}
