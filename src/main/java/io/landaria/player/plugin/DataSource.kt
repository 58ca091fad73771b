package io.landaria.player.plugin

/**
 * The kinds of local list a LocalState stands for (its itemId). Lists of groups (ALBUMS, ARTISTS,
 * GENRES, PLAYLISTS) open the tracks of one group (ALBUM, ARTIST, GENRE, PLAYLIST); FOLDER is the
 * folder browser at a path, FOLDER_TRACKS every track under a path, PLAYLIST_FILE a playlist file.
 */
object DataSource {
    object ItemType {
        const val TRACKS = 0
        const val ALBUMS = 1
        const val ALBUM = 2
        const val ARTISTS = 3
        const val ARTIST = 4
        const val GENRES = 5
        const val GENRE = 6
        const val PLAYLISTS = 7
        const val PLAYLIST = 8
        const val FOLDER = 9
        const val FOLDER_TRACKS = 10
        const val PLAYLIST_FILE = 11
    }
}
