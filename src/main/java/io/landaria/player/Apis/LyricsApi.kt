package io.landaria.player.Apis

import io.landaria.player.BuildConfig

class LyricsApi {
    companion object {
        /**
         * Set once in the companion's init block.
         */
        val method: String

        init {
            method = "lyrics2"
            val url = "${BuildConfig.LYRICS_BASE_URL}api?method=$method&q="
        }
    }
}
