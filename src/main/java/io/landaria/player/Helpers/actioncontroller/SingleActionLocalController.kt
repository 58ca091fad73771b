/*
 * Drives the long-press menu for one entry of a local-library list: it adds the local menu, hides
 * cover and tag editing when the entry has no tracks, and runs the chosen action. Each action
 * first builds a LocalState for the clicked entry in cloneStateAt, then reads that state's
 * playback list through getItemData. Tag editing can pass through a folder chooser, whose result
 * comes back in handleActivityResult and then opens the tags dialog. Indexes always refer to the
 * list most recently given to setItems.
 */
package io.landaria.player.Helpers.actioncontroller

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu
import io.landaria.player.R
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.AbsAlbumArtistFragment
import io.landaria.player.Helpers.ActivityResultHandler
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.plugin.DataSource
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.Utils.toArrayList

open class SingleActionLocalController<DATA: LocalTrackItem> constructor(
        fragment: BaseFragment,
        private val state: LocalState,
        private var items: List<DATA>?) : ContextMenuController(fragment),
    ActivityResultHandler {
    /**
     * A TagsDialog already held by the fragment manager under the same tag that showTags uses gets
     * its save listener attached again, so saving still reloads an album or artist fragment.
     */
    init {
        (fragment.fragmentManager?.findFragmentByTag("TagsDialog") as TagsDialog?)?.setOnSaveListener { _, _ ->
            if (fragment is AbsAlbumArtistFragment<*, *>) {
                fragment.loadData()
            }
        }
    }

    override fun getContextItems(clickedIndex: Int): SearchItem? {
        // Unlike cloneStateAt, which uses getOrNull, get throws when the index is out of range.
        return items?.get(clickedIndex)
    }

    override fun fillMenu(menu: Menu, clickedIndex: Int) {
        super.fillMenu(menu, clickedIndex)
        // Only a non-empty track list returns early and keeps both items; a null or empty list
        // falls through and removes them.
        getItemData(clickedIndex)?.items2?.let {
            if (!it.isEmpty()) return
        }
        menu.removeItem(R.id.menuCoverOnline)
        menu.removeItem(R.id.menuEdit)
    }

    override fun inflateMenu(popupMenu: PopupMenu, clickedIndex: Int) {
        super.inflateMenu(popupMenu, clickedIndex)
        popupMenu.inflate(R.menu.cab_local)
    }

    override fun handleMenuItem(menuItemId: Int, clickedIndex:Int): Boolean {
        if (super.handleMenuItem(menuItemId, clickedIndex)) {
            return true
        }
        // While a media scan runs, every action the base class does not handle is refused with a
        // generic error toast and false.
        if(MediaScanner.isScanning()) {
            ToastHelper.showGenericError()
            return false
        }
        return performAction(menuItemId, clickedIndex)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The request code is shared with SingleActionLocalListController; the result is consumed
        // (true) even when parsing yields nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == SingleActionLocalListController.playlistRequestCode) {
            //если выбрали каталог для редактирования тегов
            val parseSureResult = FoldersChooserDialog.parseSureResult(data, fragment)
            if (parseSureResult != null)
                // callbackInt is the clicked index that performAction passed to
                // startFolderChooserForPath.
                showTags(parseSureResult.callbackInt!!)
            return true
        }
        return false
    }

    protected open fun performAction(menuItemId: Int, index: Int): Boolean {
        val audios = getItemData(index)
        if (audios == null) return false
        when(menuItemId) {
            R.id.menuPlay -> {
                // Playing an entry with no tracks is reported as unhandled.
                if (audios.size() == 0) return false
                fragment.mainActivity!!.changePlaylistGlobally(audios, 0, false, true, true)
            }
            R.id.menuPlayNext -> fragment.mainActivity!!.playNext(audios.items2)
            R.id.actionPlayLater -> fragment.mainActivity!!.playLater(audios.items2)
            // The dialog receives a copy, not the entry's own list.
            R.id.menuAddToPlaylist -> ToPlaylistDialog.newInstance(audios.copy().items2)
                .show(supportFragmentManager, "ToPlaylistDialog")
            R.id.menuCoverOnline -> {
                val dialog = CoversDialog.newInstance(ArrayList(audios.items2),
                        arrayListOf(index),false, state.isSortAlbumsTop)
                dialog.show(fragment.fragmentManager!!, CoversDialog::class.java.simpleName)
            }
            R.id.menuEdit -> {
                // With no existing folder found, tags open at once; otherwise they open here only
                // when startFolderChooserForPath returns true, and else the index travels through
                // the chooser to handleActivityResult.
                val folder = MultipleActionLocalController
                    .findExistingPath(audios.items2.map { it.path })
                if (folder == null || MultipleActionLocalController
                    .startFolderChooserForPath(folder, SingleActionLocalListController
                        .playlistRequestCode, fragment, index)) showTags(index)
            }
            else -> return false
        }

        return true
    }

    /**
     * The cast throws if the cloned state's playback list is not null and not a LocalAudios.
     */
    open fun getItemData(index: Int): LocalAudios? = cloneStateAt(index)?.audioListForPlayback as LocalAudios?

    override val pluginId: String
        get() = LocalPlugin.packageName

    /**
     * Builds a fresh state rather than changing the shared one, copying every field except type
     * and title.
     */
    protected open fun cloneStateAt(index: Int): LocalState? {
        return items?.getOrNull(index)?.let { item ->
            // a list of albums, artists, folders or genres opens the tracks of the clicked entry
            var itemType = when(state.itemType) {
                DataSource.ItemType.ALBUMS -> DataSource.ItemType.ALBUM
                DataSource.ItemType.ARTISTS -> DataSource.ItemType.ARTIST
                DataSource.ItemType.FOLDER -> DataSource.ItemType.FOLDER_TRACKS
                DataSource.ItemType.GENRES -> DataSource.ItemType.GENRE
                else -> state.itemType
            }

            LocalState(itemType, item.title, state.filter, state.previousFragmentInSearch,
                state.path, state.previousFilter, state.addValue,
                state.scrollPositionList, state.scrollPaddingTopList,
                state.param, state.queueModified)
        }
    }

    fun getItems() = items

    fun getOriginalState() = state

    protected fun showTags(index: Int) {
        getItemData(index)?.let {
            // Passing all indices of the list selects every track of the entry for editing.
            val dialog = TagsDialog.newInstanceFromAudioList(it.items2.toArrayList(), it.items2.indices.toArrayList())
            dialog.setOnSaveListener { _,_ ->
                val f = fragment
                if (f is AbsAlbumArtistFragment<*, *>) {
                    f.loadData()
                }
            }
            dialog.show(fragment.fragmentManager!!, TagsDialog::class.java.simpleName)
        }
    }

    fun setItems(albums: List<DATA>?) {
        // Replaces the list the menu indexes into; nothing else is refreshed.
        items = albums
    }
}
