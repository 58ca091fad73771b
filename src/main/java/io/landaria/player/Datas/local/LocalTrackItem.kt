/*
 * Provides the base for local library items and helpers that turn saved sort and limit settings
 * into SQL fragments. Each item exposes one title through getTitle, description and name, and
 * copies it into an AbsState in setState. getSortOrder calls getSortNames to get a preference key
 * part and a default position for an item type. It then maps the stored position to an ORDER BY
 * clause, and getLimitClause supplies the matching LIMIT suffix.
 */
package io.landaria.player.Datas.local

import android.content.SharedPreferences
import io.landaria.player.Datas.BaseTrackInfo
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.plugin.DataSource

abstract class LocalTrackItem(
      private val itemTitle: String, val iconRes: Int, override val count: Int
) : BaseTrackInfo(), SearchItem {
    override fun getTitle(): String = itemTitle

    /**
     * The placeholder attribute (count, as SearchItem gives it) that the search rows show.
     */
    override fun getPosition(): Int = count

    override val description: String?
        get() = title

    override val name: String?
        get() = title

    fun getItemCount(): Int = count

    override fun setState(originalState: AbsState<*>) {
        originalState.title = title
    }

    companion object {
        var separator = "•"

        /**
         * The leading space lets the result be appended directly after an ORDER BY clause; 0 means
         * no limit, so 20 gives " limit 20".
         */
        fun getLimitClause(i1: Int): String {
            return if (i1 == 0) "" else " limit $i1"
        }

        /**
         * Example: GENRE with s null reads key sortGenreInner_pos with default 2, which gives
         * "title COLLATE NOCASE".
         */
        fun getSortOrder(pref: SharedPreferences, i1: Int, s: String? = null): String? {
            val pair = getSortNames(i1, s)
            val i2 = pref.getInt("sort" + pair.first + "_pos", pair.second)

            AppLogger.warn("sort: getSortOrderForTracks sortId $i2, sortNames $pair")
            return when (i2) {
                1 -> "artist, album COLLATE NOCASE"
                2 -> "title COLLATE NOCASE"
                3 -> "album COLLATE NOCASE"
                4 -> "composer COLLATE NOCASE"
                5 -> "parent COLLATE NOCASE"
                6 -> "track"
                7 -> "_data COLLATE NOCASE"
                else -> if (i1 == DataSource.ItemType.PLAYLIST) null else "date_added"
            }
        }

        // Preference key part and default sort position for the given item type
        fun getSortNames(i1: Int, s: String?): Pair<String, Int> {
            val e = DataSource.ItemType.ARTIST

            val s1: String
            val i2: Int

            if (i1 == e) {
                s1 = "ArtistInner"
                i2 = 0
            } else if (i1 == DataSource.ItemType.ALBUM) {
                s1 = "AlbumInner"
                i2 = 6
            } else if (i1 == DataSource.ItemType.FOLDER) {
                s1 = "Folder"
                i2 = 6
            } else if (i1 == DataSource.ItemType.PLAYLISTS || i1 == DataSource.ItemType.PLAYLIST) {
                s1 = "PlaylistInner"
                i2 = 0
            } else if (i1 == DataSource.ItemType.GENRE) {
                s1 = "GenreInner"
                i2 = 2
            } else {
                s1 = ""
                i2 = 2
            }
            // A non-null s is appended to the key part, so ALBUM with "X" gives AlbumInnerX, and
            // its default 6 orders by track.
            val itemS = if (s != null) s1 + s else s1
            AppLogger.warn("sort: getSortNames() itemS = $itemS, item = $i1 $s")
            return Pair(itemS, i2)
        }
    }

}
