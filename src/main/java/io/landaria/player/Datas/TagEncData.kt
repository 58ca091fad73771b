/*
 * Mutable holder for a file's tags, filled by MainActivity.readTags through load. Each text tag
 * has a matching enc integer. decryptTags passes the text, that integer and a password to
 * MediaScanner.decodeString and replaces the text with the result. toString leaves out genre,
 * comment and the enc values.
 */
package io.landaria.player.Datas

import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.MainActivity
import io.landaria.player.Tasks.MediaScanner

class TagEncData {
    @JvmField
    var title: String? = null
    @JvmField
    var artist: String? = null
    @JvmField
    var album: String? = null
    @JvmField
    var duration: Int = 0
    @JvmField
    var bitrate: Int = 0
    @JvmField
    var encGenre: Int = 0
    @JvmField
    var encTitle: Int = 0
    @JvmField
    var encAlbum: Int = 0
    @JvmField
    var encArtist: Int = 0
    @JvmField
    var genre: String? = null
    @JvmField
    var encComment: Int = 0
    @JvmField
    var comment: String? = null

    /**
     * The default password is read from preferences on each call, and a null password leaves every
     * tag as it was read.
     */
    fun decryptTags(password: String? = PrefFragment.getEncoding(App.preferences)) {
        if (password != null) {
            title = MediaScanner.decodeString(title, encTitle, password)
            artist = MediaScanner.decodeString(artist, encArtist, password)
            album = MediaScanner.decodeString(album, encAlbum, password)
            genre = MediaScanner.decodeString(genre, encGenre, password)
            comment = MediaScanner.decodeString(comment, encComment, password)
        }
    }

    override fun toString(): String {
        return "TagEncData{" +
                "title='" + title + '\''.toString() +
                ", artist='" + artist + '\''.toString() +
                ", album='" + album + '\''.toString() +
                ", duration=" + duration +
                ", bitrate=" + bitrate +
                "}"
    }

    companion object {
        fun load(path: String, includeArt: Boolean = true): TagEncData {
            val data = TagEncData()
            MainActivity.readTags(path, data, includeArt)
            return data
        }
    }
}
