package io.landaria.player.plugin

import android.graphics.ColorFilter
import android.view.ViewGroup
import android.widget.ImageView
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.local.AlbumFragment
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Fragments.local.GenresFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Fragments.local.LocalSearchResultFragment
import io.landaria.player.Fragments.local.PlaylistFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.R
import io.landaria.player.plugin.DataSource.ItemType

/**
 * The drawer tab of the phone's library: the playing list, the tracks, albums, artists, genres,
 * playlists, folders and the search. Its tab in the side strip selects its page.
 */
class PhoneTabPlugin(menuFragment: MenuFragment, absPlugin: AbsPlugin<*>) : AbsMenuController(menuFragment, absPlugin) {

    private lateinit var tabPhone: ImageView

    override val layoutResId: Int
        get() = R.id.item_local_start

    override fun getTitleResId() = R.layout.menu_tab_local

    override fun initViews() {
        addMenuItemById(R.id.item_local_start)
        addMenuItemById(R.id.item_local_tracks)
        addMenuItemById(R.id.item_local_albums)
        addMenuItemById(R.id.item_local_artists)
        addMenuItemById(R.id.item_local_genres)
        addMenuItemById(R.id.item_local_playlists)
        addMenuItemById(R.id.item_local_folders)
        addMenuItemById(R.id.item_local_search)
    }

    /**
     * Other plugins' states return null. A list opened from the search belongs to the search item;
     * a single album, artist, genre, playlist or folder belongs to the item of its kind.
     */
    override fun getStateMenuId(state: AbsState<*>): Int? {
        if (state !is LocalState) return null
        super.getStateMenuId(state)?.let { return it }
        if (state.previousFragmentInSearch != null) return R.id.item_local_search
        return when (state.itemId) {
            ItemType.TRACKS -> R.id.item_local_tracks
            ItemType.ALBUMS, ItemType.ALBUM -> R.id.item_local_albums
            ItemType.ARTISTS, ItemType.ARTIST -> R.id.item_local_artists
            ItemType.GENRES, ItemType.GENRE -> R.id.item_local_genres
            ItemType.PLAYLISTS, ItemType.PLAYLIST, ItemType.PLAYLIST_FILE -> R.id.item_local_playlists
            ItemType.FOLDER, ItemType.FOLDER_TRACKS -> R.id.item_local_folders
            else -> null
        }
    }

    /**
     * Each call builds a new fragment; an id not added in initViews throws.
     */
    override fun getSection(position: Int): PluginFragmentItem {
        val res: Pair<BaseFragment, String> = when (position) {
            R.id.item_local_start -> absPlugin.createFragmentContext().fragment to "localCurrent"
            R.id.item_local_tracks -> TracksLocalFragment().setState(LocalState(ItemType.TRACKS)) to "localTracks"
            R.id.item_local_albums -> AlbumFragment().setState(LocalState(ItemType.ALBUMS)) to "localAlbums"
            R.id.item_local_artists -> ArtistFragment().setState(LocalState(ItemType.ARTISTS)) to "localArtists"
            R.id.item_local_genres -> GenresFragment().setState(LocalState(ItemType.GENRES)) to "localGenres"
            R.id.item_local_playlists -> PlaylistFragment().setState(LocalState(ItemType.PLAYLISTS)) to "localPlaylists"
            R.id.item_local_folders -> LocalFolderFragment().setState(LocalState(ItemType.FOLDER)) to "localFolders"
            R.id.item_local_search -> LocalSearchResultFragment().setState(LocalState(ItemType.TRACKS)) to "localSearch"
            else -> throw IllegalArgumentException("Unknown view id!")
        }
        return PluginFragmentItem(res.first, res.second)
    }

    override fun setRootView(view: ViewGroup) {
        tabPhone = view.findViewById(R.id.tabPhone)
        tabPhone.setOnClickListener { menuFragment.selectTab(menuFragment.menuComponents.indexOf(this)) }
    }

    override fun setExpanded(isExpand: Boolean) {
        tabPhone.isSelected = isExpand
    }

    /**
     * Only the selected tab carries the colour.
     */
    override fun setItemColorFilter(itemId: Int, colorFilter: ColorFilter) {
        tabPhone.colorFilter = if (tabPhone.isSelected) colorFilter else null
    }

    /**
     * The menu pages stand for the VK account's states; the phone tab looks the same on each.
     */
    override fun onItemClicked(itemId: Int) {
    }
}
