/*
 * Lists local playlists, loading rows through a CursorList whose query uses the state's filter.
 * The rescan menu item syncs playlists in the background while MediaScanner.isSync is set, and
 * isRun uses that flag to refuse playlist changes during a sync. Clicking a row opens
 * TracksLocalFragment with a PLAYLIST state derived from that row. restoreState always rebuilds
 * the state from the "filter" argument.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.AbsPlaylistFragment
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.actioncontroller.SingleActionPlaylistController
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource.ItemType

class PlaylistFragment : AbsPlaylistFragment() {
    override fun createDataObservable(): Observable<CursorList<PlaylistData>> {
        return Observable.fromCallable {
            // The first lambda runs the query and the second maps each cursor row to PlaylistData.
            CursorList({ PlaylistData.queryPlaylists((state as LocalState).filter ?: "", 0) },
                    { PlaylistData.fromCursor(it, 4) })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main, menu)
    }

    override fun isNameTaken(pls: String): Observable<Boolean> {
        return Observable.fromCallable { playlistDB().playlistExists(pls) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_rescan) {
            // isSync is cleared in finally, so a failing sync does not leave playlist edits
            // blocked.
            val completable = Completable.fromAction {
                MediaScanner.isSync = true
                try {
                    playlistDB().syncPlaylists(true)
                } finally {
                    MediaScanner.isSync = false
                }
            }
            completable.subscribeOnAndObserveMain()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({
                        // Success and failure both call updateMainFragment(false); only success
                        // reloads the list.
                        updateMainFragment(false)
                        loadData()
                    }, {
                        updateMainFragment(false)
                    })
            // Called right after subscribing, so it runs before either callback.
            updateMainFragment(true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun createActionController(data: CursorList<PlaylistData>): ContextMenuController {
        return SingleActionPlaylistController(this, state as LocalState, data, true)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        // Replaces whatever state super restored with a fresh PLAYLISTS state.
        state = LocalState(ItemType.PLAYLISTS, search = arguments?.getString("filter"))
        if (savedInstanceState == null) {
            restoreScrollPositionData(state)
        }
    }

    override fun onPlaylistCreated(pls: String) {
        // During a sync a toast is shown and the playlist is not created.
        if (isRun()) return
        playlistDB().insertPlaylist(pls, true)
        loadData()
    }

    fun playlistState(position: Int): LocalState {
        val data = (adapter!! as AbsPlaylistFragment.PlaylistAdapter).getItemAt(position)
        // The playlist id is passed as the path string, and addValue is 1 for a checked row and 0
        // otherwise.
        val state = (state as LocalState).withState(ItemType.PLAYLIST,
                title = data.title,
                path = data.id.toString(), addValue = if (data.isChecked) 1 else 0)
        return state
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val tracksLocalFragment = TracksLocalFragment()
                .setState(playlistState(position))
        // The scroll data goes into the new fragment's arguments so it can be restored there.
        tracksLocalFragment.putArgs { transferScrollPositionData(this) }
        switchContent(tracksLocalFragment, true)
    }

    companion object {
        // во время синхронизации изменять плейлисты нельзя
        fun isRun(): Boolean {
            if (MediaScanner.isSync) {
                ToastHelper.showResource(R.string.failed_sync)
                return true
            }
            return false
        }
    }

    override val playlistType: Int
        get() = playlistDB().countDefaultPlaylist()
}
