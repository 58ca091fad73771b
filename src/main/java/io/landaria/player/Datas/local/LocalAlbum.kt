/*
 * Builds album entries for the local library from the alltracks table of the playlist database.
 * queryAlbumRows composes a grouped, filtered and sorted SQL query over the PROJECTION columns,
 * queryAlbumList walks the resulting cursor, and readAlbum turns each row into a LocalAlbum by
 * column position. Each album's cover is looked up by AlbumCoverCallable only when its title
 * stream is subscribed. queryAlbumTracks, countTracks and queryAlbumAudios reach the tracks of one
 * album with matching filters. Several steps read shared preferences, so the same call can return
 * other rows, grouping or order after those settings change.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.getAlbumOrDefault
import io.landaria.player.Utils.getArtistOrDefault
import io.landaria.player.Utils.orStringRes
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource
import java.util.ArrayList
import java.util.concurrent.Callable

/**
 * readAlbum fills this constructor by position. resourceIcon gets the row's count(album),
 * coverPath gets the joined artist names, and trackCount gets the year column, so the getters
 * below report those values under their own names.
 */
class LocalAlbum(
        val albumName: String?,
        resourceIcon: Int,
        type: Int,
        private var coverPath: String?,
        private val trackCount: Int,
        private val getSearchCoverUrl: Observable<String>,
        val artists: List<String>
) : LocalTrackItem(albumName.orEmpty(), resourceIcon, type) {

    /**
     * originalState must be a LocalState, or the cast throws ClassCastException after the
     * superclass call has already run. The path copied is getPath(), which holds the joined
     * artists for albums built by readAlbum.
     */
    override fun setState(originalState: AbsState<*>) {
        super.setState(originalState)
        (originalState as LocalState).path = getPath()
    }

    fun setCoverPath(coverPath: String?) {
        this.coverPath = coverPath
    }

    override val titleStream: Observable<String>
        get() = observeTitle()

    override val name: String
        get() = getAlbumOrDefault(albumName)

    override fun getAlbum(): String? {
        // trackCount holds the year for rows from readAlbum, and 0 drops the suffix. Year 2004
        // gives "<songs>: <iconRes> <separator> 2004", while year 0 gives just "<songs>:
        // <iconRes>".
        val concat = if (trackCount == 0) "" else " ${LocalTrackItem.separator} $trackCount"
        return "${ResourceUtils.getStringById(R.string.songs)}: ${iconRes}$concat"
    }

    /**
     * Shows the joined artist list held in coverPath, passed through getArtistOrDefault.
     */
    override val description: String?
        get() = (getArtistOrDefault(getPath()))

    override fun getPath(): String? = coverPath

    /**
     * Rather than the album name, the title stream emits the cover path found by
     * AlbumCoverCallable, or an empty string for an album with no name.
     */
    override fun observeTitle(): Observable<String> = getSearchCoverUrl

    companion object {
        /**
         * Column order is fixed. readAlbum reads 0 album, 1 artists joined by the divider (or ''
         * when all are NULL), 2 _data, 3 count(album) and 4 year, so any change here must move
         * those indices too.
         */
        private val PROJECTION: String

        init {
            PROJECTION = "album,IFNULL(GROUP_CONCAT(artist, '_ARTIST_DIVIDER_'), ''),_data,count(album),year"
        }

        /**
         * Maps the sortAlbums_top_pos preference (default 2) to an ORDER BY expression; an unknown
         * value such as 0 or 4 falls back to date_added.
         */
        fun queryAlbumSortOrder(): String =
            {
                val i = App.preferences.getInt("sortAlbums_top_pos", 2)
                // 1 - по исполнителю, альбому
                // 2 - по альбому
                val sortOrder = when (i) {
                    1 -> "artist, album COLLATE NOCASE"
                    2 -> "album COLLATE NOCASE"
                    3 -> "year COLLATE NOCASE"
                    else -> "date_added"
                }
                sortOrder}()

        /**
         * Returns an open cursor that the caller must close. s is wrapped in % on both sides, so a
         * null or empty s matches every non-null album. by and authority are bound as arguments,
         * while column and columns are pasted into the SQL text.
         */
        fun queryAlbumRows(
                s: String?,
                columns: String = getProjection(),
                limit: Int = 0,
                by: String? = null,
                authority: String? = null,
                column: String? = "composer",
                checkExclude: Boolean = false,
                addArtist: Boolean? = null): Cursor {
            // A null addArtist defers to the sortAlbums_top_check_add preference.
            val addToSorting = addArtist ?: App.preferences.getBoolean("sortAlbums_top_check_add", false)

            val selection = StringBuilder("album LIKE ? AND album is not null")

            val selectionArgs = mutableListOf("%${s ?: ""}%")

            if (addToSorting && by != null) {
                selection.append(" AND artist = ? COLLATE NOCASE")
                selectionArgs.add(by)
            }

            if (authority != null && column != null) {
                selection.append(" AND ").append(column)
                        .append(" like ? COLLATE NOCASE")
                selectionArgs.add(authority)
            }

            // Binding '' drops albums with an empty name, in addition to the NULL ones already
            // excluded above.
            if (checkExclude) {
                selection.append(" AND ").append("album")
                        .append(" != ?")
                selectionArgs.add("")
            }

            // Albums are merged case-insensitively, ignoring surrounding spaces. The artist split
            // reads the preference directly, so an explicit addArtist changes the filtering but
            // not the grouping.
            val group = StringBuilder("lower(trim(album))")
            if (App.preferences.getBoolean("sortAlbums_top_check_add", false)) {
                group.append(",lower(trim(artist))")
            }

            // The limit clause from LocalTrackItem.getLimitClause is appended after the sort
            // expression.
            val sortOrder = queryAlbumSortOrder() + LocalTrackItem.getLimitClause(limit)

            val sql = "SELECT $columns FROM alltracks WHERE $selection GROUP BY $group ORDER BY $sortOrder"

            return playlistDB().db.rawQuery(sql, selectionArgs.toTypedArray())
        }

        /**
         * Returns albums in the order of queryAlbumRows, or reversed when sortAlbums_top_check is
         * set.
         */
        fun queryAlbumList(
                title: String? = null,
                limit: Int = 0,
                authority: String? = null,
                column: String? = null,
                by: String? = "composer",
                addArtist: Boolean? = null,
                filterEmpty: Boolean = true
        ): ArrayList<LocalAlbum> {
            // Arguments are passed crosswise: this method's authority becomes the artist filter,
            // column becomes the matched value and by becomes the column name. For example,
            // queryAlbumList(authority = "A", column = "B") filters on artist = A (when artist
            // sorting is on) and composer like B.
            queryAlbumRows(title, limit = limit, by = authority, authority = column, column = by,
                    addArtist = addArtist).use { cursor ->
                val list = ArrayList<LocalAlbum>(cursor.count)

                // Reading from the last row backward reverses the SQL order without a second
                // query.
                if (App.preferences.getBoolean("sortAlbums_top_check", false)) {
                    if (cursor.moveToLast()) {
                        do {
                            list.add(readAlbum(cursor, filterEmpty))
                        } while (cursor.moveToPrevious())
                    }
                } else {
                    if (cursor.moveToFirst()) {
                        do {
                            list.add(readAlbum(cursor, filterEmpty))
                        } while (cursor.moveToNext())
                    }
                }
                return list
            }
        }

        /**
         * Reads by position from a cursor built on PROJECTION. Artist names are split on the
         * divider and de-duplicated in first-seen order, so "A_ARTIST_DIVIDER_B_ARTIST_DIVIDER_A"
         * gives [A, B], and an empty column gives a single empty name.
         */
        fun readAlbum(c: Cursor, filterEmpty: Boolean = false): LocalAlbum {
            val albumName = c.getString(0)
            val path = c.getString(2)
            val artists = c.getString(1)
                    .split("_ARTIST_DIVIDER_")
                    .toSet().toList()
            // A null or empty album name gets an immediate empty cover. Otherwise the lookup runs
            // only once the stream is subscribed, scheduled through subscribeOnAndObserveMain.
            val coverUrlsStream = if (albumName.isNullOrEmpty())
                Observable.just("")
            else
                Observable.fromCallable(AlbumCoverCallable(artists, albumName, path, filterEmpty))
                        .subscribeOnAndObserveMain()
            val trackCount = c.getInt(3)
            return LocalAlbum(albumName,
                    trackCount,
                    2130772442,
                    joinArtists(artists),
                    c.getInt(4),
                    coverUrlsStream,
                    artists)
        }

        /**
         * Returns an open cursor over the tracks of one album, sorted by the ALBUM sort order from
         * preferences; the caller must close it.
         */
        fun queryAlbumTracks(
                album: String,
                artist: String?,
                authority: Boolean? = null,
                columns: Array<String>,
                title: String? = null,
                by: String? = "composer"
        ): Cursor {
            val checkCompAdd = authority ?: App.preferences.getBoolean("sortAlbums_top_check_add", false)

            var selection: String
            val selectionArgs = ArrayList<String>()
            // This matches the literal text 'null' and the empty string, not SQL NULL.
            if (album.isEmpty()) {
                // Пустое имя альбома: ищем и 'null', и ''
                selection = "(album = ? or album = ?)"
                selectionArgs.add("null")
                selectionArgs.add("")
            } else {
                // LIKE without wildcards acts as a case-insensitive equality, but any % or _
                // inside the album name still acts as a wildcard.
                selection = "album like ? COLLATE NOCASE"
                selectionArgs.add(album)
            }

            if (checkCompAdd && artist != null) {
                selection += " AND artist COLLATE NOCASE = ?"
                selectionArgs.add(artist)
            }

            // by is a column name pasted into the SQL, while title is bound and compared with LIKE
            // without added wildcards.
            if (title != null && by != null) {
                selection += " AND $by like ?"
                selectionArgs.add(title)
            }

            return playlistDB().db.query(
                    "alltracks",
                    columns,
                    selection,
                    selectionArgs.toTypedArray(),
                    null,
                    null,
                    LocalTrackItem.getSortOrder(App.preferences, DataSource.ItemType.ALBUM))
        }

        fun countAlbumTracks(audio: AbsAudio, authority: Boolean?): Int {
            // audio.album must be non-null, or the !! throws NullPointerException.
            return countTracks(audio.album!!, audio.artist, authority)
        }

        fun countTracks(album: String, artist: String?, orderAdd: Boolean?): Int {
            // COUNT(*) turns the track query into a single-row count with the same filters; an
            // empty cursor yields 0.
            val tracksCountProjection = arrayOf("COUNT(*)")
            queryAlbumTracks(album, artist, orderAdd, tracksCountProjection).use { c ->
                return if (c.moveToFirst()) {
                    c.getInt(0)
                } else {
                    0
                }
            }
        }

        fun queryAlbumAudios(
                album: String,
                artist: String?,
                authority: Boolean? = null,
                title: String? = null,
                by: String? = "composer"
        ): ArrayList<LocalAudio> {
            val c = queryAlbumTracks(album, artist, authority, PlaylistDB.COLUMNS, title, by)
            try {
                // The finally block closes the cursor even when listFromCursor throws.
                // sortAlbum_check is passed through to listFromCursor.
                return LocalAudio.Companion.listFromCursor(c, App.preferences.getBoolean("sortAlbum_check", false))
            } finally {
                c.close()
            }
        }

        /**
         * Two or more names are each passed through orStringRes with no_artist_tag and joined with
         * ", ". A single name is returned unchanged even if it is empty, and an empty list gives
         * null.
         */
        fun joinArtists(artists: List<String>): String? {
            if (artists.size > 1) {
                val setARtists = artists.map { orStringRes(it, R.string.no_artist_tag) }
                return setARtists.joinToString(", ")
            }
            return artists.getOrNull(0)
        }

        class AlbumCoverCallable(
                private val artists: List<String>,
                private val albumName: String,
                private val path: String?,
                private val filterEmpty: Boolean
        ) : Callable<String> {
            override fun call(): String {
                val identifiers = IdentifierBuilder.identifiersFromList(artists, null, albumName)
                // path must be non-null, or the !! throws inside the stream. filterEmpty selects
                // mode 1, otherwise mode 2, and a null result becomes "".
                val s = CoverUtils.getCoverPathForIdentifiers(identifiers, path!!, if (filterEmpty) 1 else 2)
                return s ?: ""
            }
        }

        fun getProjection(): String {
            return PROJECTION
        }
    }
}
