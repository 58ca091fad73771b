/*
 * Reads lyrics for an audio path through MainActivity.fillLyricsData and decodes them with
 * encLyrics via MediaScanner.decodeString. fromAudioPath returns null when the result is null or
 * blank.
 */
package io.landaria.player.Datas

import io.landaria.player.MainActivity
import io.landaria.player.Tasks.MediaScanner

class LyricsEncData {
    @JvmField
    var lyrics: String? = null
    @JvmField
    var encLyrics = 0

    val hasLyrics: Boolean get() = lyrics.isNullOrBlank().not()


    companion object {

        fun fromAudioPath(audioPath: String): LyricsEncData? {
            val ld = LyricsEncData()
            MainActivity.fillLyricsData(audioPath, ld)
            ld.lyrics = MediaScanner.decodeString(ld.lyrics, ld.encLyrics)
            return ld.takeIf { it.hasLyrics }
        }
    }
}
