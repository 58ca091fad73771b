/*
 * Builds genre entries by grouping the alltracks table on its composer column. queryGenres returns
 * one aggregate row per composer, fromCursor turns a row into a GenreData whose cover paths load
 * lazily, and loadGenres reads the whole cursor this way. queryGenreTracks separately lists one
 * genre's tracks in the user's saved genre sort order.
 */
package io.landaria.player.Datas.local

import io.landaria.player.Utils.getTitleOrDefault
import android.database.Cursor
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.plugin.DataSource
import java.util.ArrayList

open class GenreData(
      title: String, trackCount: Int, iconRes: Int, duration: Int, albumCount: Int,
      albumUrls: Observable<Set<String>>,
      id: Long
) : LocalArtist(
      title, trackCount, iconRes, duration, albumCount,
      albumUrls.map { it.toList() }, id) {

   override val description: String
      get() = getTitleOrDefault(title)

   companion object {

      // Covers come from tracks whose composer equals s exactly; i is passed unchanged to
      // loadCoverPaths.
      private fun getCoverUrls(s: String, i: Int): Observable<Set<String>> =
            loadCoverPaths(i) { playlistDB().db.rawQuery("select album,artist,title,_data from alltracks where composer = ?", arrayOf(s)) }

      fun queryGenreCursor(s: String?, i: Int): Cursor = queryGenres(s ?: "", "composer,sum(duration),count(composer),count(DISTINCT album)", i)

      fun queryGenres(filter: String, selection: String, i: Int): Cursor {
         // Grouping on lower(composer) merges names that differ only in case into one row. The
         // filter is wrapped in % on both sides, so an empty filter matches every non-null
         // composer, and i of 0 adds no LIMIT.
         val s = "SELECT $selection FROM alltracks GROUP BY lower(composer) HAVING composer LIKE ? ORDER BY composer COLLATE NOCASE ASC${LocalTrackItem.getLimitClause(i)}"
         val cursor = playlistDB().db.rawQuery(s, arrayOf("%$filter%"))
         return cursor
      }

      // Column indexes must follow the selection in queryGenreCursor: 0 name, 1 total duration, 2
      // track count, 3 distinct album count. The id is the name's hash code, so equal names give
      // equal ids.
      fun fromCursor(c: Cursor, i: Int): GenreData {
         val string = c.getString(0)
         val i1 = c.getInt(2)
         val i2 = c.getInt(1)
         val i3 = c.getInt(3)
         val n1 = getCoverUrls(string, i)
         val l = string.hashCode().toLong()
         return GenreData(string, i1, R.drawable.ic_artist_track_default, i2, i3, n1, l)
      }


      // The genre string is used without added % wildcards, so a row matches only when its
      // composer is the same text, ignoring case.
      fun queryGenreTracks(genre: String): ArrayList<LocalAudio> {
         val cursor = playlistDB().db.query("alltracks", PlaylistDB.COLUMNS,
               "composer like ? COLLATE NOCASE", arrayOf(genre), null, null,
               LocalTrackItem.getSortOrder(App.preferences, DataSource.ItemType.GENRE))
         val tracks = LocalAudio.listFromCursor(cursor,
               App.preferences.getBoolean("sortGenre_check", false))
         cursor.close()
         return tracks
      }
      fun loadGenres(s: String?, i: Int, i1: Int): List<GenreData> {
         val cursor = queryGenreCursor(s, i)
         // use closes the cursor even though return leaves from inside the block; i sets the limit
         // and i1 is passed to each entry's cover loading.
         cursor.use {
            val list = ArrayList<GenreData>(cursor.count)
            if (cursor.moveToFirst()) {
               do {
                  list.add(fromCursor(cursor,i1))
               } while (cursor.moveToNext())
            }
            return list
         }
      }
   }
}
