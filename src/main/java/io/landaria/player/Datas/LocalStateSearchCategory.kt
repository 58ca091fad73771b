/*
 * Search category for local library groups (albums, artists, genres, playlists), backed by a
 * TrackList. Opening one result clones the state without a filter, lets the item at that index
 * write itself into the clone, and opens TracksLocalFragment on it. Opening the whole category
 * picks a list fragment by state.itemId and passes it the current filter. Both paths call
 * currentState.savePreviousData() before returning.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.AlbumFragment
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Fragments.local.GenresFragment
import io.landaria.player.Fragments.local.PlaylistFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Helpers.actioncontroller.SingleActionPlaylistController
import io.landaria.player.plugin.DataSource

class LocalStateSearchCategory(
        title: String?,
        searchDisplayItems: TrackList,
        visible: Boolean,
        state: LocalState,
        currentState: LocalState
) : StateSearchCategory<LocalState>(title, searchDisplayItems, visible, state, currentState) {

    override fun createFragmentAt(position: Int): BaseFragment {
        val clone = state.clone()
        clone.filter = null
        // The item decides how the clone is narrowed, and the fragment receives that same clone.
        items.items[position].setState(clone)
        currentState.savePreviousData()
        return TracksLocalFragment().setState(clone)
    }

    override fun createController(fragment: BaseFragment): ContextMenuController? {
        val clone = state.clone()
        clone.filter = null
        // Playlists get a playlist controller over the items viewed as PlaylistData, and every
        // other itemId treats them as LocalTrackItem. Both controllers work on a clone without a
        // filter.
        return when {
            state.itemId == DataSource.ItemType.PLAYLISTS ->
                SingleActionPlaylistController(
                        fragment,
                        clone,
                        items.items as MutableList<PlaylistData>,
                        true
                )
            else ->
                SingleActionLocalController(fragment, clone, items.items as MutableList<LocalTrackItem>)
        }
    }

    override fun createFragment(): BaseFragment {
        // An itemId outside these four throws IllegalStateException, so savePreviousData is then
        // never called.
        val result = when {
            state.itemId == DataSource.ItemType.ALBUMS ->
                AlbumFragment().putFilter(state.filter)
            state.itemId == DataSource.ItemType.ARTISTS ->
                ArtistFragment().putFilter(state.filter)
            state.itemId == DataSource.ItemType.GENRES ->
                GenresFragment().putFilter(state.filter)
            state.itemId == DataSource.ItemType.PLAYLISTS ->
                PlaylistFragment().putFilter(state.filter)
            else -> throw IllegalStateException()
        }
        currentState.savePreviousData()
        return result
    }
}
