/*
 * Builds a LocalFolder from one cursor row, read by fixed column positions, and can optionally
 * count its tracks through the playlist database.
 */
package io.landaria.player.Fragments.local

import android.database.Cursor
import io.landaria.player.Helpers.playlistDB

class LocalFolder(val parentPath: String, val path: String,
                  val name: String, dateModified: Int, val trackCount: Int) {
    companion object {

        fun fromCursor(c: Cursor, withTracksCount: Boolean = false): LocalFolder {
            val path = c.getString(1)
            val parentPath = c.getString(0)
            val name = c.getString(2)
            val dateModified = c.getInt(3)
            var tc = 0
            // Without the flag the count stays 0; with it, every call queries the database once.
            if (withTracksCount) {
                tc = playlistDB().countTracksInFolder(path)
            }
            return LocalFolder(parentPath, path, name, dateModified, tc)
        }

    }
}
