/*
 * Builds playlist entries from the playlists table, where each row holds an id, a name and a
 * checked flag, and each playlist's tracks sit in a table named playlist followed by its id.
 * queryPlaylists selects rows by name, newest first. fromCursor reads one row, and loadPlaylist
 * counts that playlist's albums, tracks and duration. loadPlaylists and findByTitle run this over
 * a whole cursor, and setState hands the id and flag on to a LocalState.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.database.SQLException
import io.reactivex.Observable
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R

class PlaylistData(
      title: String, trackCount: Int, iconRes: Int, duration: Int, albumCount: Int,
      albumUrls: Observable<Set<String>>,
      val id: Long,
      val isChecked: Boolean
) : LocalArtist(
      title, trackCount, iconRes, duration, albumCount,
      albumUrls.map { it.toList() }, id
) {

   override fun setState(originalState: AbsState<*>) {
      super.setState(originalState)
      (originalState as LocalState).path = id.toString()
      originalState.addValue = if (isChecked) 1 else 0
   }

   companion object {

      private fun getCoverUrls(id: Long, i: Int): Observable<Set<String>> =
            loadCoverPaths(i) {
               playlistDB().db.let {
                  // A table name cannot be a bound parameter, so the quoted name is built from the
                  // numeric id.
                  val s = "'playlist$id'"
                  it.rawQuery("select album,artist,title,_data from $s", null)
               }
            }

      private fun loadPlaylist(l: Long, s: String, z: Boolean, i: Int): PlaylistData {
         try {
            playlistDB().db.let {
               val s1 = "'playlist$l'"
               // The aggregate query always yields one row, so moveToFirst has data to read. Index
               // 1 is the track count, 2 the total duration and 0 the distinct album count.
               it.rawQuery("select count(DISTINCT album),count(_data),sum(duration) from $s1 limit 1", null)
            }.use {
               it.moveToFirst()
               val i1 = it.getInt(1)
               val i2 = it.getInt(2)
               val i3 = it.getInt(0)
               val n1 = getCoverUrls(l, i)
               return PlaylistData(s, i1, R.drawable.ic_genre, i2, i3, n1,
                     l, z)
            }
         } catch (e: SQLException) {
            val n = Observable.error<Set<String>>(e)
            return PlaylistData(s, 0, R.drawable.ic_genre, 0, 0, n, l, false)
         }

      }

      fun queryPlaylists(filter: String, i: Int, exact: Boolean = false): Cursor {
         // Exact mode compares with = and no wildcards; otherwise the filter is a substring, so an
         // empty filter matches every playlist.
         val pattern = if (exact) filter else "%$filter%"
         val s = if (exact) "=" else "LIKE"
         return playlistDB().db.rawQuery("SELECT * FROM playlists " +
               "WHERE playlist $s ?" +
               " ORDER BY added_at DESC${LocalTrackItem.getLimitClause(i)}", arrayOf(pattern))
      }

      fun fromCursor(c: Cursor, i: Int): PlaylistData {
         val l = c.getLong(0)
         val string = c.getString(1)
         // Column order assumed: 0 id, 1 name, 2 checked flag, where only 1 means checked.
         val z = c.getInt(2) == 1
         return loadPlaylist(l, string, z, i)
      }

      fun findByTitle(title: String, i: Int = 4): PlaylistData? {
         // An exact match limited to one row, so the result is null when no playlist has this
         // name.
         return loadPlaylists(title, 1, i, true).firstOrNull()
      }

      fun loadPlaylists(s: String?, i: Int, i1: Int, z: Boolean = false): List<PlaylistData> {
         val cursor = queryPlaylists(s ?: "", i, z)
         cursor.use {
            val list = ArrayList<PlaylistData>(cursor.count)
            if (cursor.moveToFirst()) {
               do {
                  list.add(fromCursor(cursor, i1))
               } while (cursor.moveToNext())
            }
            return list
         }
      }

   }
}
