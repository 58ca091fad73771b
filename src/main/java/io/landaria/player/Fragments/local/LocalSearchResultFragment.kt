/*
 * Builds the grouped search results for local library pages and decides where Back leads after a
 * search. getSearchCategories runs inside a callable Observable: it filters tracks, optionally
 * filters a cached source list held in filterSource, then appends album, artist, playlist and
 * genre categories through addCategory. Each category carries a derived LocalState, so opening it
 * keeps the query and the previous-search data. filterSource is filled on the first search that
 * needs it and reused by later searches and by cacheAudiosForFilter.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.landaria.player.Datas.LocalAudioSearchCategory
import io.landaria.player.Datas.LocalStateSearchCategory
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.TrackList
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.local.LocalArtist
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.plugin.DataSource.ItemType

class LocalSearchResultFragment : SearchResultFragment() {
    override fun createDataObservable(): Observable<List<SearchCategory<*, *>>> {
        // Set when the observable is created, before any subscription runs the query.
        searchWasPerformed = true
        return getSearchCategories(
            state.filter ?: "",
            state.previousFragmentInSearch ?: "",
            state.previousFilter
        )
    }

    override fun getBackFragment(): Fragment? {
        // Back first pops a saved LocalState. A restored state that has a filter always reopens as
        // a track list; otherwise the item type picks the fragment.
        if ((state as LocalState).hasPreviousState) {
            val localState2 = (state as LocalState).restorePreviousState()
            // The state is replaced even when no fragment matches below.
            state = localState2
            val fragment = if (localState2.filter != null) {
                TracksLocalFragment()
            } else {
                when (localState2.itemId) {
                    ItemType.TRACKS -> TracksLocalFragment()
                    ItemType.GENRES -> GenresFragment()
                    ItemType.ARTISTS -> ArtistFragment()
                    ItemType.PLAYLISTS -> PlaylistFragment()
                    ItemType.ALBUMS -> AlbumFragment()
                    ItemType.ALBUM, ItemType.GENRE, ItemType.FOLDER_TRACKS,
                    ItemType.PLAYLIST, ItemType.ARTIST -> TracksLocalFragment()
                    ItemType.FOLDER -> LocalFolderFragment()
                    else -> null
                }
            }
            // Item types not listed give null here, and then super.getBackFragment is not
            // consulted.
            return fragment?.setState(localState2)
        }
        return super.getBackFragment()
    }

    /**
     * Appends one category only when the loader finds something; its state opens the full list of
     * categoryType under the same query.
     */
    private fun addCategory(
        categoryType: Int, searchQuery: String,
        loader: (Int) -> List<LocalTrackItem>, categories: MutableList<SearchCategory<*, *>>,
        titleResId: Int
    ) {
        // категория текущей страницы без заголовка выводится первой и целиком
        val searchMainAlbum = categoryType != ItemType.TRACKS && categoryType == state.itemId &&
                state.title.isNullOrEmpty()
        // The page's own untitled category is loaded with 0 and never trimmed; every other
        // category is loaded with 4 and passed to trimList, whose result becomes hasMore.
        val localAlbums = loader(if (searchMainAlbum) 0 else 4)
        if (localAlbums.isNotEmpty()) {
            // The cast expects each loader to return a mutable list.
            val hasMore = if (searchMainAlbum) false else trimList(localAlbums as MutableList<*>)
            val category = LocalStateSearchCategory(
                ResourceUtils.getStringById(titleResId),
                TrackList(localAlbums), hasMore,
                (state as LocalState).withState(categoryType, filter = searchQuery, saveCurrent = false),
                state as LocalState
            )
            // The page's own category goes to the front; the rest keep call order.
            if (searchMainAlbum) categories.add(0, category)
            else categories.add(category)
        }
    }

    fun getSearchCategories(
        searchQuery: String,
        previousFragmentInSearch: String,
        prevFilter: String?
    ): Observable<List<SearchCategory<*, *>>> {
        return Observable.fromCallable<List<SearchCategory<*, *>>> {
            val itemId = state.itemId
            // страницы отдельного альбома, исполнителя, плейлиста, жанра или папок
            val isItemPage = itemId == ItemType.ALBUM || itemId == ItemType.ARTIST ||
                    itemId == ItemType.PLAYLIST || itemId == ItemType.GENRE ||
                    itemId == ItemType.FOLDER
            // && binds tighter than ||, so this is true on any item page or whenever queueModified
            // is nonzero; on an unmodified TRACKS page it is false.
            val searchInTracks = itemId != ItemType.TRACKS && isItemPage || state.queueModified != 0
            val localState = (state as LocalState).withState(ItemType.TRACKS, saveCurrent = false)
            // Only an unmodified TRACKS page is unlimited; for example an ALBUMS page asks for at
            // most 4 tracks.
            val limitResults = isItemPage || itemId != ItemType.TRACKS || state.isQueueModified
            val maxTracks = if (limitResults) 4 else Int.MAX_VALUE
            val categories = mutableListOf<SearchCategory<*, *>>()
            var localAudios: AbsAudios<*>? = null
            if (searchInTracks) {
                // Built once and kept on the fragment, so the database is read only by the first
                // search that needs it.
                if (filterSource == null) {
                    // если список из БД пуст, ищем по спискам текущего состояния
                    val favoriteTracks = playlistDB().allTracks
                    val audios = if (favoriteTracks.isNotEmpty()) LocalAudios(
                        state as LocalState,
                        favoriteTracks
                    ) else {
                        // With an unmodified queue the playback list is searched; otherwise the
                        // synced queue list is searched.
                        if (state.queueModified == 0) state.audioListForPlayback
                        else state.audioListQueueSync
                    }
                    filterSource = audios
                }
                localAudios = filterSource?.filterAudiosWithArtist(searchQuery)
            }
            // On the tracks page artist names are matched as well; elsewhere filterAudios is used.
            val localTracks =
                if (itemId == ItemType.TRACKS)
                    (localState.audioListForPlayback as LocalAudios).filterAudiosWithArtist(
                        searchQuery,
                        maxTracks
                    )
                else (localState.audioListForPlayback as LocalAudios).filterAudios(
                    searchQuery,
                    maxTracks
                )

            // Only the unmodified tracks page shows its tracks as an untitled leading category.
            val displayTracksFirst = itemId == ItemType.TRACKS && state.queueModified == 0
            if (localTracks.size() > 0) {
                if (localAudios != null) {
                    (localTracks as AbsAudios<LocalAudio>).assignFrom(localAudios as AbsAudios<LocalAudio>)
                }
                localState.filter = searchQuery
                localState.previousFragmentInSearch = previousFragmentInSearch
                localState.previousFilter = prevFilter
                if (!displayTracksFirst) {
                    // The derived state gets queueModified 2 whenever tracks are shown as a titled
                    // category.
                    localState.queueModified = 2
                }
                var limitExceeded = false
                if (limitResults) {
                    // If 4 tracks come back, the list is cut to 3 and the category is flagged as
                    // having more; 3 or fewer are shown as they are.
                    limitExceeded = localTracks.size() > 3
                    if (limitExceeded) {
                        localTracks.removeAndUpdate(3)
                    }
                }
                val trackCategory = LocalAudioSearchCategory(
                    if (displayTracksFirst) null else ResourceUtils.getStringById(
                        R.string.songs
                    ),
                    localTracks, limitExceeded, localState
                )
                categories.add(trackCategory)
            }
            // The call order sets the order albums, artists, playlists, genres, except that
            // addCategory can move the page's own category first.
            addCategory(
                ItemType.ALBUM,
                searchQuery,
                { LocalAlbum.queryAlbumList(searchQuery, it) },
                categories,
                R.string.albums
            )
            addCategory(
                ItemType.ARTIST,
                searchQuery,
                { LocalArtist.listArtists(searchQuery, 1, it) },
                categories,
                R.string.artists
            )
            addCategory(
                ItemType.PLAYLIST,
                searchQuery,
                { PlaylistData.loadPlaylists(searchQuery, it, 1) },
                categories,
                R.string.playlists
            )
            addCategory(
                ItemType.GENRE,
                searchQuery,
                { GenreData.loadGenres(searchQuery, it, 1) },
                categories,
                R.string.genre
            )

            if (searchInTracks && localAudios != null) {
                // This state rebuilds the current page with the query and previous-search data, so
                // opening these results stays on the same item.
                val localState2 = (state as LocalState).withState(
                    itemId,
                    state.title,
                    (state as LocalState).path,
                    filter = searchQuery,
                    previousFilter = prevFilter,
                    previousFragmentInSearch = previousFragmentInSearch,
                    queueModified = state.queueModified,
                    saveCurrent = false
                )
                localAudios.state = localState2
                val trackCategory = LocalAudioSearchCategory(
                    null, localAudios, false, localState2
                )
                // Inserted at index 0 after all other additions, so it precedes even the page's
                // own category.
                categories.add(0, trackCategory)
            }
            categories
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        // Scroll position is restored only on a fresh start, not when restoring from a saved
        // bundle.
        if (savedInstanceState == null && state is LocalState) {
            restoreScrollPositionData(state as LocalState)
        }
    }

    override fun onRefreshStarted(view: View?) {
        // A rescan during a scan is reported as an ignored error, but the rescan still runs.
        if (MediaScanner.isScanning()) {
            // Only reported; the rescan below still runs.
            Errors.onIgnoredError(IllegalStateException())
        }
        mainActivity!!.rescan()
    }

    override fun cacheAudiosForFilter() {
        // Only a LocalAudios source is written to the library; a null or other source does
        // nothing.
        val data = filterSource as? LocalAudios
        data?.let { res ->
            playlistDB().insertIntoLibrary(res.items2)
        }
    }
}
