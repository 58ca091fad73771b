/*
 * Base for local album, artist or genre lists. restoreState builds the fragment's LocalState from
 * listType, the "filter" argument and the filter property. A click turns that state into a
 * track-list state through createState and opens it in a TracksLocalFragment, passing the
 * scroll-position data along. Subclasses supply listType and may override filter and createState.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.plugin.DataSource

abstract class AbsAlbumArtistFragment<ADAPTER : CoverListAdapter<DATA_ITEM, *>, DATA_ITEM : LocalTrackItem> : AbsLocalListFragment<ADAPTER, DATA_ITEM>() {
    /**
     * Null unless a subclass overrides it, so restoreState and createState then pass a null path.
     */
    protected open val filter : String? = null

    /**
     * Sets both the item type of the state built in restoreState and the mapping in
     * resolveSortType.
     */
    protected abstract val listType : Int

    // Item type of the track list that opens for an item of this list
    private fun resolveSortType() : Int {
        // For example, ARTISTS gives ARTIST; any listType other than ALBUMS or ARTISTS falls
        // through to GENRE.
        return when (listType) {
            DataSource.ItemType.ALBUMS -> DataSource.ItemType.ALBUM
            DataSource.ItemType.ARTISTS -> DataSource.ItemType.ARTIST
            else -> DataSource.ItemType.GENRE
        }
    }

    /**
     * The new state is built through withState. The path (the artist) comes from this fragment's
     * filter property, not from the clicked item.
     */
    open fun createState(item : DATA_ITEM) : LocalState
            = (state as LocalState).withState(
            resolveSortType(),
            title = item.title,
            path = filter
    )

    override fun createActionController(data: CursorList<DATA_ITEM>) : ContextMenuController?
            = SingleActionLocalController(this, state as LocalState, data)

    override fun onDismiss() {}

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)

        // Replaces the state set by super.restoreState: the search text comes from the "filter"
        // argument and the path from the filter property.
        state = LocalState(
                listType,
                search = arguments?.getString("filter", null),
                path = filter
        )

        // Scroll data is restored from the state only on a fresh start, when there is no saved
        // bundle.
        if (savedInstanceState == null) {
            restoreScrollPositionData(state)
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        // adapter must already be bound, or the !! throws; i indexes into the adapter's items.
        val fragment = TracksLocalFragment().setState(createState(adapter!!.getItemAt(i)))
        // The scroll-position data goes into the new fragment's arguments before the switch.
        fragment.putArgs {
            transferScrollPositionData(this)
        }
        switchContent(fragment, true)
    }
}
