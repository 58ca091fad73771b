package io.landaria.player.Apis

class LyricsApi {
    companion object {
        /**
         * Set once in the companion's init block.
         */
        val method: String

        init {
            method = "lyrics2"
            val url = "ws://media-server.example:1100/api?method=$method&q="
        }
    }
}
