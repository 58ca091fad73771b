/*
 * Moves the saved LocalState to the artist, album, genre, folder or playlist next to the current
 * one and loads that item's tracks for playback. buildNextList calls loadNextItem, which picks a
 * walk by state.itemType: a cursor walk in findNextInCursor, a sibling-folder walk, or a playlist
 * walk. Each walk rewrites the shared state's title, path or addValue in place and sets reachedEnd
 * when it wraps. buildNextList then reads state.audioListForPlayback and returns it with a start
 * position, or throws NextListException with a reason.
 */
package io.landaria.player.Services

import android.database.Cursor
import io.landaria.player.App
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.local.LocalArtist
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.plugin.DataSource

/**
 * Builds the track list of the adjacent artist, album, composer, folder or playlist.
 *
 * Gives up after maxAttempts + 1 tries that all return an empty list.
 *
 * @param reversed direction given to the cursor navigator; also picks the start position
 * @param stoppable if true, stops instead of wrapping around to the start
 */
class NextListGetter(
    private val reversed: Boolean,
    private val stoppable: Boolean
) {

    // State
    private val state = LocalState(App.preferences)
    /**
     * Set by any walk that runs past its last entry and wraps; buildNextList reads it to honour
     * stoppable.
     */
    private var reachedEnd = false

    init {
        // Construction fails if the saved plugin id differs from the one in this state, so state
        // saved by a different plugin is never walked.
        if (AbsState.loadPluginId() != state.pluginId) {
            throw IllegalStateException(
                "onChangeTrackNextMode savedItemPhone = ${state.itemType} " +
                    "lastSavedSection = ${AbsState.loadPluginId()}"
            )
        }
        // Reset before any navigation happens.
        state.queueModified = 0
    }

    /**
     * Copies the given playlist item into the state.
     */
    private fun restoreItem(g1: LocalItem) {
        state.title = g1.title
        state.addValue = if (g1.active) 1 else 0
        // The playlist id is stored as text; nextInPlaylist parses it back with toLong on the
        // following call.
        state.path = g1.id.toString()
    }

    /**
     * Unified method for finding next item in any cursor.
     *
     * @param cursorProvider provides cursor for search
     * @param useOrIdColumn if true, column 1 must also match the path, and the path is updated too
     * @param isAlbumCursor if true, the navigation direction is inverted
     * @param convertString optional converter applied to the column values
     * @return true if next value found and set to state
     */
    private fun findNextInCursor(
        cursorProvider: () -> Cursor,
        useOrIdColumn: Boolean = false,
        isAlbumCursor: Boolean = false,
        convertString: ((Int, String?) -> String?)? = null
    ): Boolean {
        // Stays true until a row matches; the method returns its negation.
        var notFoundId = true

        // With no current title there is nothing to match, so no cursor is opened.
        if (state.title == null) return false

        val cursor = cursorProvider()
        // Album cursors flip the direction: reversed = false with isAlbumCursor = true builds the
        // navigator with true.
        val cursorFilter = CursorNavigatorFactory.createNavigator(
            if (isAlbumCursor) !reversed else reversed
        )

        // Falls back to the raw column value when there is no converter or the converter returns
        // null.
        fun getConvertedString(cursor: Cursor, columnIndex: Int): String {
            return convertString?.invoke(columnIndex, cursor.getString(columnIndex))
                ?: cursor.getString(columnIndex)
        }

        if (cursorFilter.isValid(cursor)) {
            do {
                val idValue = getConvertedString(cursor, 0)

                val matches = if (useOrIdColumn) {
                    state.title == idValue && state.path == getConvertedString(cursor, 1)
                } else {
                    state.title == idValue
                }

                if (matches) {
                    // After a match, accepts is asked to step once more; the row then under the
                    // cursor becomes the new title (and path).
                    if (cursorFilter.accepts(cursor)) {
                        state.title = getConvertedString(cursor, 0)
                        if (useOrIdColumn) {
                            state.path = getConvertedString(cursor, 1)
                        }
                    } else {
                        // Reached the end, wrap around to the start
                        cursorFilter.isValid(cursor)
                        // The row read after calling isValid again is taken as the new item, and
                        // the wrap is recorded.
                        reachedEnd = true
                        state.title = getConvertedString(cursor, 0)
                        if (useOrIdColumn) {
                            state.path = getConvertedString(cursor, 1)
                        }
                    }
                    notFoundId = false
                    // Leaves before the loop condition can step the cursor again.
                    break
                }
            } while (cursorFilter.accepts(cursor))
        }
        // The cursor is closed on both the found and the not-found path before returning.
        cursor.close()
        return !notFoundId
    }

    private fun loadNextItem(): Boolean {
        val c = state.itemType
        val next = when {
            c == DataSource.ItemType.ARTIST -> findNextInCursor(
                { LocalArtist.queryArtistsFiltered("artist", "", 0) },
                useOrIdColumn = false,
                isAlbumCursor = false
            )
            c == DataSource.ItemType.ALBUM -> {
                findNextInCursor(
                    {
                        // The composer filter uses state.param only when addValue equals GENRE;
                        // otherwise the query gets no composer filter.
                        val settedComposer =
                            if (state.addValue == DataSource.ItemType.GENRE)
                                state.param else null
                        val composerColumn =
                            if (state.addValue == DataSource.ItemType.GENRE)
                                "composer" else null
                        // The artist filter uses state.path only when addValue equals ARTIST; with
                        // neither value, all albums are queried.
                        val artistId =
                            if (state.addValue == DataSource.ItemType.ARTIST)
                                state.path else null
                        val byArtist: Boolean? =
                            if (state.addValue == DataSource.ItemType.ARTIST)
                                true else null
                        LocalAlbum.queryAlbumRows(
                            null,
                            columns =
                                "album,IFNULL(GROUP_CONCAT(artist, '_ARTIST_DIVIDER_'), '')",
                            by = artistId,
                            authority = settedComposer,
                            column = composerColumn,
                            addArtist = byArtist
                        )
                    },
                    useOrIdColumn = true,
                    isAlbumCursor = App.preferences.getBoolean(
                        "sortAlbums_top_check",
                        false
                    ),
                    convertString = { idx, value ->
                        if (idx != 0 && value != null) {
                            // Column 1 holds the artists joined by the divider; duplicates are
                            // dropped before joining. For example,
                            // "A_ARTIST_DIVIDER_B_ARTIST_DIVIDER_A" becomes [A, B]. The path is
                            // therefore compared in this joined form.
                            value.split("_ARTIST_DIVIDER_").distinct().toMutableList()
                                .let { albumFromDb ->
                                    LocalAlbum.joinArtists(albumFromDb)
                                }
                        } else {
                            value
                        }
                    }
                )
            }
            c == DataSource.ItemType.GENRE -> {
                findNextInCursor(
                    { GenreData.queryGenres("", "composer", 0) },
                    useOrIdColumn = false,
                    isAlbumCursor = false
                )
            }
            // Both folder modes share one walk; only FOLDER_TRACKS also rewrites the title.
            c == DataSource.ItemType.FOLDER || c == DataSource.ItemType.FOLDER_TRACKS -> {
                nextInPlaylistFolders()
            }
            c == DataSource.ItemType.PLAYLIST -> {
                nextInPlaylist()
            }
            else -> false
        }
        // Unknown item types yield false, which buildNextList turns into GettingDataException.
        return next
    }

    /**
     * Moves to the next sibling folder that has tracks, wrapping around to the first one.
     */
    private fun nextInPlaylistFolders(): Boolean {
        // A missing path, or a path with no folder row, ends the walk with false.
        if (state.path == null) return false

        val pathToFind = state.path!!
        val entity = playlistDB().getFolderByPath(pathToFind) ?: return false
        val parentKey = entity.parentPath

        // Lists the current folder's siblings under the same parent, ordered by !reversed.
        val children = playlistDB().getFolders(parentKey, !reversed)

        var currentFound = false
        for (folder in children) {
            val path = folder.path
            // Once the current folder has been passed, the first later sibling with at least one
            // track wins; empty folders are skipped.
            if (currentFound) {
                if (playlistDB().countTracksInFolder(path) > 0) {
                    state.path = path
                    if (state.itemType == DataSource.ItemType.FOLDER_TRACKS) {
                        state.title = folder.name
                    }
                    return true
                }
            } else {
                currentFound = state.path == path
            }
        }
        // Reaching here means no later sibling had tracks, so reachedEnd is set even if the wrap
        // below finds nothing.
        reachedEnd = true
        // Wrapping runs only if the current folder was among the siblings. It can land back on the
        // current folder. For example, with siblings [A, B, C], current C and A empty, B is
        // chosen.
        if (currentFound) {
            // Wrap around to the first folder that has tracks
            for (folder in children) {
                val path = folder.path
                val count = playlistDB().countTracksInFolder(path)
                AppLogger.warn(
                    "loop: iterate over next folder from start path = $path count = $count"
                )
                if (count > 0) {
                    state.path = path
                    if (state.itemType == DataSource.ItemType.FOLDER_TRACKS) {
                        state.title = folder.name
                    }
                    return true
                }
            }
        }
        // Also reached when the current folder is not among its siblings.
        return false
    }

    private fun nextInPlaylist(): Boolean {
        if (state.itemType == DataSource.ItemType.PLAYLIST) {
            // A playlist can only be found by its id, so an empty path gives false.
            if (state.path.isNullOrEmpty()) return false
        }
        val cursorFilter = CursorNavigatorFactory.createNavigator(reversed)
        // use closes the cursor, including on the early return true inside the loop.
        return PlaylistData.queryPlaylists("", 0).use { cursor ->
            if (cursorFilter.isValid(cursor)) {
                do {
                    val item = LocalItem.FACTORY.fromCursor(cursor)
                    if (state.path!!.toLong() == item.id) {
                        if (!cursorFilter.accepts(cursor)) {
                            // Reached the end, wrap around to the start
                            cursorFilter.isValid(cursor)
                            reachedEnd = true
                        }
                        // Re-reads whichever row the cursor now points at (stepped or wrapped) and
                        // copies it into the state.
                        restoreItem(LocalItem.FACTORY.fromCursor(cursor))
                        return true
                    }
                } while (cursorFilter.accepts(cursor))
                // No row carried the saved playlist id.
                return false
            }
            false
        }
    }

    /**
     * Build next list result.
     *
     * @return NextListResult with position and audio list
     * @throws NextListException
     */
    fun buildNextList(): NextListResult {
        var audioList: AbsAudios<*>? = null
        // Makes maxAttempts + 1 tries; with the default of 2, that is i2 = 0, 1, 2.
        for (i2 in 0..maxAttempts) {
            // A failed move aborts at once instead of counting as an attempt.
            if (!loadNextItem()) {
                throw NextListException(
                    NextListException.Reason.GettingDataException
                )
            }
            // Checked after the move, so the state has already advanced when StoppedException is
            // thrown.
            if (stoppable && reachedEnd) {
                throw NextListException(
                    NextListException.Reason.StoppedException
                )
            }

            audioList = state.audioListForPlayback

            // An item with no tracks makes the loop move on to the item after it.
            if (audioList.size() != 0) {
                break
            }
            if (i2 == maxAttempts) {
                throw NextListException(
                    NextListException.Reason.TooManyAttemptsException
                )
            }
        }
        // Guards the case where the loop ends without a non-empty list.
        if (audioList == null || audioList.size() == 0) {
            throw NextListException(NextListException.Reason.GettingDataException)
        }
        // Forward playback starts at the last index, and reversed playback starts at 0; for 10
        // tracks forward, pos is 9.
        val pos = if (!reversed) {
            audioList.size() - 1
        } else {
            0
        }
        return NextListResult(pos, audioList, state)
    }

    open class IndexHolder(val position: Int)

    class NextListResult(
        position: Int,
        val audios: AbsAudios<*>,
        val localState: LocalState
    ) : IndexHolder(position)

    /**
     * Reason.Unknown is not thrown anywhere in this class.
     */
    class NextListException(val reason: Reason) : Exception() {
        enum class Reason {
            StoppedException,
            GettingDataException,
            TooManyAttemptsException,
            Unknown
        }
    }

    companion object {
        /**
         * Held in the companion object, so every instance shares the same attempt limit.
         */
        private var maxAttempts = 2
    }
}
