/*
 * Builds artist entries for the local library from the alltracks table. queryArtistRows and
 * queryArtistsFiltered return one grouped row per artist, and readArtist turns each row into a
 * LocalArtist. It runs a distinct-album count query at once and defers cover lookup to an
 * Observable. ArtistCoverCallable collects up to coverLimit existing cover files, first per album
 * and then per track, and observeTitle exposes the first of them as the title stream.
 * queryArtistAlbumRows loads all tracks of one artist as LocalAudio objects.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.net.Uri
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.formatDuration
import io.landaria.player.Utils.getArtistOrDefault
import io.landaria.player.Utils.isEmptyOrUnknown
import io.landaria.player.Utils.isPlaceholder
import io.landaria.player.plugin.DataSource
import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.Callable

/**
 * readArtist passes the row's count(artist) as resourceIcon and the _id column as dateAdded. A
 * value of -1 in iconRes or albumCount makes getPath or getAlbum return null.
 */
open class LocalArtist(
        title: String,
        resourceIcon: Int,
        type: Int,
        private val duration: Int,
        private val albumCount: Int,
        private val albumUrls: Observable<List<String>>,
        private val dateAdded: Long
) : LocalTrackItem(title, resourceIcon, type) {
    override val titleStream: Observable<String>
        get() = observeTitle()

    /**
     * An empty list, as given for a cover limit of 0, yields the "#empty_track" entry that
     * ArtistCoverCallable uses.
     */
    override fun observeTitle(): Observable<String> {
        return albumUrls.map { it.firstOrNull() ?: "#empty_track" }
    }

    override fun getAlbum(): String? {
        if (albumCount == -1) return null
        return "${ResourceUtils.getStringById(R.string.albums)}: $albumCount"
    }

    /**
     * The text is the songs label and iconRes, then an em dash and durationText, which formats the
     * summed duration.
     */
    override fun getPath(): String? {
        return if (iconRes == -1) {
            null
        } else "${ResourceUtils.getStringById(R.string.songs)}: $iconRes \u2014 $durationText"
    }

    override val description: String?
        get() = getArtistOrDefault(title)

    val durationText: String
        get() = formatDuration(duration)

    fun getCoverUrls(): Observable<List<String>> {
        return albumUrls
    }

    fun getAlbumCount(): Int {
        return this.albumCount
    }

    fun getDateAdded(): Long {
        return dateAdded
    }

    companion object {
        /**
         * Returns up to coverLimit cover paths for the artist, each unique and each an existing
         * file. one forces lookup mode 1; otherwise the first cover is sought with mode 0 and
         * later ones with mode 2.
         */
        class ArtistCoverCallable(
                private val coverLimit: Int,
                private val artist: String,
                private val one: Boolean
        ) : Callable<ArrayList<String>> {

            @Throws(Exception::class)
            override fun call(): ArrayList<String> {
                val result = ArrayList<String>(coverLimit)

                val cursor = queryDistinctAlbums(artist)
                val checkedAlbums = HashSet<String>()

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            val albumName = cursor.getString(0)
                            val path = cursor.getString(1)

                            // Empty or unknown album names are skipped without being marked as
                            // checked, so the track pass below can still try them.
                            if (isEmptyOrUnknown(albumName)) {
                                continue
                            }

                            val t = when {
                                one -> 1
                                result.size >= 1 -> 2
                                else -> 0
                            }
                            val coverUrl = CoverUtils.getCoverPath(artist, null, albumName, path, t)

                            if (!coverUrl.isPlaceholder()) {
                                val uri = Uri.parse(coverUrl)
                                // Uri.path turns the cover URI into a local path, so only covers
                                // present on disk are kept.
                                if (File(uri.path).exists() && !result.contains(coverUrl)) {
                                    result.add(coverUrl!!)
                                    if (result.size >= coverLimit)
                                        break
                                }
                            }
                            // An album is marked checked only when the loop reaches this line. The
                            // album that reaches coverLimit breaks out first, but in that case the
                            // track pass does not run.
                            checkedAlbums.add(albumName)
                        } while (cursor.moveToNext())
                    }
                } finally {
                    cursor.close()
                }

                // The track pass skips already checked albums only if some cover was found. When
                // none was, every track is retried with its title passed to getCoverPath.
                if (result.size < coverLimit) {
                    // Нам не хватило уникальных изображений, ищем через треки
                    val trackRowsCursor = queryArtistTrackRows(artist)
                    try {
                        if (trackRowsCursor.moveToFirst()) {
                            do {
                                val albumName = trackRowsCursor.getString(0)
                                if (checkedAlbums.contains(albumName) && result.isNotEmpty()) continue

                                val trackName = trackRowsCursor.getString(1)
                                val path = trackRowsCursor.getString(2)

                                val t = when {
                                    one -> 1
                                    result.size >= 1 -> 2
                                    else -> 0
                                }

                                val coverUrl = CoverUtils.getCoverPath(artist, trackName, albumName, path, t)
                                if (coverUrl.isPlaceholder()) continue

                                if (result.contains(coverUrl)) continue

                                val uri = Uri.parse(coverUrl)
                                if (!File(uri.path).exists()) continue

                                result.add(coverUrl!!)

                                if (result.size >= coverLimit) break
                            } while (trackRowsCursor.moveToNext())
                        }
                    } finally {
                        trackRowsCursor.close()
                    }
                }

                // An empty result becomes the single "#empty_track" entry. Otherwise the order is
                // reversed, so covers found as [a, b, c] become [c, b, a] and observeTitle shows
                // c.
                if (result.isEmpty()) {
                    result.add("#empty_track")
                } else {
                    result.reverse()
                }

                return result
            }
        }

        /**
         * Column order matters to readArtist: 0 artist, 1 sum(duration), 2 count(artist), 3 _id. A
         * null title matches every artist.
         */
        fun queryArtistRows(title: String?, limit: Int): Cursor {
            val projection = "artist, sum(duration),count(artist), _id"
            return queryArtistsFiltered(projection, title ?: "", limit)
        }

        /**
         * Counts albums by fetching the distinct album rows and taking the cursor's row count.
         */
        fun countArtistAlbums(artist: String): Int {
            queryDistinctAlbums(artist).use { cursor -> return cursor.count }
        }

        /**
         * Each row is read with one = true, so every cover lookup uses mode 1.
         */
        fun listArtists(title: String?, coverLimit: Int, limit: Int): List<LocalArtist> {
            val cursor = queryArtistRows(title, limit)

            try {
                val list = ArrayList<LocalArtist>(cursor.count)

                if (cursor.moveToFirst()) {
                    do {
                        var artist = readArtist(cursor, coverLimit, true)
                        list.add(artist)
                    } while (cursor.moveToNext())
                }

                return list
            } finally {
                cursor.close()
            }
        }

        /**
         * selection is the column list and is inserted into the SQL text, while filter is bound
         * inside % wildcards. Artists are merged case-insensitively, ignoring surrounding spaces,
         * and the filter applies in HAVING after grouping.
         */
        fun queryArtistsFiltered(selection: String, filter: String, limit: Int): Cursor {
            val groupBy = "lower(trim(artist))"
            val query = "select $selection from alltracks " +
                    "group by $groupBy " +
                    "having artist LIKE ? ORDER BY artist COLLATE NOCASE ASC" +
                    LocalTrackItem.getLimitClause(limit)
            val db = playlistDB().db
            val list = db.rawQuery(query, arrayOf("%$filter%"))
            return list
        }

        /**
         * Returns all tracks whose artist equals the given name case-insensitively, sorted by the
         * ARTIST sort order, with sortArtist_check passed to listFromCursor.
         */
        fun queryArtistAlbumRows(artist: String): ArrayList<LocalAudio> {
            val db = playlistDB().db
            val cursor = db.query(
                    "alltracks",
                    PlaylistDB.COLUMNS,
                    "artist COLLATE NOCASE = ?",
                    arrayOf<String>(artist),
                    null,
                    null,
                    LocalTrackItem.getSortOrder(App.preferences, DataSource.ItemType.ARTIST))

            val list = LocalAudio.Companion.listFromCursor(cursor, App.preferences.getBoolean("sortArtist_check", false))

            cursor.close()
            return list
        }

        /**
         * Returns one row per album and artist pair. HAVING keeps the given artist and binds
         * 'null' and '' to drop albums with those literal names.
         */
        private fun queryDistinctAlbums(artist: String): Cursor {
            val albumsSql = "SELECT album, _data FROM alltracks " +
                    "GROUP BY lower(trim(album)), lower(trim(artist)) " +
                    "HAVING artist = ? COLLATE NOCASE AND album != ? AND album != ?"
            val db = playlistDB().db
            return db.rawQuery(albumsSql, arrayOf(artist, "null", ""))
        }

        private fun queryArtistTrackRows(artist: String): Cursor {
            // Exact, case-sensitive artist match with no grouping, so every track of the artist is
            // returned.
            val tracksSql = "SELECT album, title, _data FROM alltracks WHERE artist = ?"
            val db = playlistDB().db
            return db.rawQuery(tracksSql, arrayOf(artist))
        }

        /**
         * A limit of 0 returns an empty list without querying. Otherwise the callable runs on
         * whichever thread subscribes, once per subscription.
         */
        private fun loadCoverUrls(artist: String, coverLimit: Int, one: Boolean): Observable<List<String>> {
            if (coverLimit == 0)
                return Observable.just(emptyList())
            return Observable.fromCallable<List<String>>(ArtistCoverCallable(coverLimit, artist, one))
        }

        /**
         * The album count query runs immediately for each artist, while covers load only when the
         * stream is subscribed.
         */
        fun readArtist(c: Cursor, coverLimit: Int, one: Boolean = false): LocalArtist {
            val artistName = c.getString(0)
            val icon = c.getInt(2)
            val duration = c.getInt(1)
            val albumCount = countArtistAlbums(artistName)
            val coverUrls = loadCoverUrls(artistName, coverLimit, one)
            val dateAdded = c.getLong(3)
            val artist = LocalArtist(artistName, icon,
                    2130772443,
                    duration,
                    albumCount,
                    coverUrls, dateAdded)
            return artist
        }
    }
}
