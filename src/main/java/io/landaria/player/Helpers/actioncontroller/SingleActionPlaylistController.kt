/*
 * Adds delete and rename actions to the base menu for a list of playlists. With hideDeleteItems
 * set, the first row loses both items. Rename opens an edit dialog, whose result comes back
 * through isNameTaken and onPlaylistCreated. Delete asks through a SureDialog keyed by deleteKey,
 * whose callback comes from getSureCallback. Both actions change the playlist database and then
 * reload the fragment's list. cloneStateAt writes the playlist id and checked flag into the state
 * given to the opened track list.
 */
package io.landaria.player.Helpers.actioncontroller

import android.view.Menu
import android.widget.PopupMenu
import io.reactivex.Observable
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils

class SingleActionPlaylistController(
        fragment: BaseFragment,
        originalState: LocalState,
        list: List<PlaylistData>,
        private val hideDeleteItems: Boolean) :
        LocalDialogActionController<PlaylistData>(fragment, originalState, list) {

    override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
        super.inflateMenu(popupMenu, position)
        popupMenu.inflate(R.menu.gena_local_playlist)
    }

    override fun fillMenu(menu: Menu, position: Int) {
        super.fillMenu(menu, position)
        if (hideDeleteItems && position == 0) {
            menu.removeItem(R.id.itemDelete)
            menu.removeItem(R.id.itemRename)
        }
    }

    override fun performAction(id: Int, position: Int): Boolean {
        // Base actions take precedence; only ids the base class leaves unhandled reach the cases
        // below.
        if (super.performAction(id, position)) {
            return true
        }
        when (id) {
            R.id.itemDelete -> showSureDialog(position, deleteKey, ResourceUtils.getStringById(R.string.sureDeletePlaylist))
            // The current name and the id as text go to the edit dialog; onPlaylistCreated later
            // parses toRename back to a Long id.
            R.id.itemRename -> showEditDialog(2, getItems()!![position].name,
                    getItems()!![position].id.toString(), playlistDB().countDefaultPlaylist())
            else -> return false
        }
        return true
    }

    override fun isNameTaken(pls: String): Observable<Boolean> {
        // The database lookup runs only when the returned Observable is subscribed.
        return Observable.fromCallable { playlistDB().playlistExists(pls) }
    }

    override fun onPlaylistCreated(pls: String) {
        playlistDB().renamePlaylist(toRename!!.toLong(), pls)
        (fragment as AbsListFragment<*, *, *>).loadData()
    }

    override fun getSureCallback(key: String): (Int) -> Unit {
        // Only the delete key leads to an action; callbacks for any other key do nothing.
        return { position ->
            if (key == deleteKey) {
                removePlaylist(position)
            }
        }
    }

    override fun cloneStateAt(position: Int): LocalState? {
        return super.cloneStateAt(position)?.apply {
            // SingleActionLocalListController.removeFromPlaylist reads this path back with toLong,
            // and addValue 1 lets that controller offer delete-track.
            path = getItems()!![position].id.toString()
            addValue = if (getItems()!![position].isChecked) 1 else 0
        }
    }

    protected fun removePlaylist(position: Int) {
        // Deletes the playlist by its id, then reloads so the list and positions match the
        // database.
        val playlist = getItems()!![position]
        playlistDB().deletePlaylist(playlist.id)
        (fragment as AbsListFragment<*, *, *>).loadData()
    }

    companion object {
        private val deleteKey = "deletePlaylstNoAsk"
    }
}
