/*
 * Handles the multi-select action mode for VK track lists: it adjusts the menus, then turns each
 * chosen menu id into a download, add, delete or cache-clearing job over the checked rows.
 * Selection arrives as a BooleanArray indexed like the adapter's audio list. Server calls return
 * Observable<Boolean> jobs that the extension functions in the helper file start, and those remove
 * rows on success. Download and cache work runs off the main thread and is bound to the fragment's
 * ON_DESTROY event. The shared disposable field stops a second full-list download from starting
 * while one is still being computed.
 */
package io.landaria.player.vk.helpers

import android.annotation.SuppressLint
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.landaria.player.App
import io.landaria.player.Datas.main.DownloadData
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Helpers.actioncontroller.TracksActionModeController
import io.landaria.player.R
import io.landaria.player.Services.DownloadingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.Utils.toArrayList
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.fragments.ToVkPlaylistDialog
import io.landaria.player.vk.plugin.VkAudios
import io.landaria.player.vk.plugin.VkState
import java.util.ArrayList
import java.util.concurrent.Callable
import kotlin.math.min

class MultipleActionVkController(fragment: AbsTracksFragment<*, *>) : TracksActionModeController(fragment) {
    /**
     * Non-null only while downloadTracks is building its list; set back to null in the success
     * callback.
     */
    private var disposable: Disposable? = null

    override fun addMenuItems(menu: Menu) {
        super.addMenuItems(menu)
        // These items are taken out of the inherited menu, so they reach performAction only if
        // another menu adds them back.
        menu.removeItem(R.id.item_to_my)
        menu.removeItem(R.id.item_delete)
        menu.removeItem(R.id.item_to_playlist)
        menu.removeItem(R.id.item_to_my2)
    }

    override fun prepareMenu(menu: Menu, inflater: MenuInflater) {
        super.prepareMenu(menu, inflater)

        val state = fragment.state as VkState
        // Offline lists get no download menu, since their tracks are served from the cache.
        if (!state.isOfflineItem()) inflater.inflate(R.menu.multi_download_vk, menu)
    }

    /**
     * Returns true for every id handled here; unknown ids go to the superclass.
     */
    override fun performAction(menuId: Int, selected: BooleanArray): Boolean {
        when (menuId) {
            R.id.item_download -> downloadTracks(selected)
            R.id.item_to_my -> {
                val tracks = adapter!!.audioList.getSelectedItems(selected) as MutableList<VkAudio>
                VkAudioListController.addTracksToMyMusic(tracks, fragment)
            }
            R.id.item_to_playlist -> {
                val tracks = adapter!!.audioList.getSelectedItems(selected) as MutableList<VkAudio>
                ToVkPlaylistDialog.newInstance(tracks.toArrayList())
                        .show(fragment.fragmentManager!!, "ToVkPlaylistDialog")

            }
            R.id.item_delete -> {
                // The delete job removes rows only if the list size still equals the selection
                // size when the server answers.
                val job = removeSelectedFromVk(adapter!!.audioList as VkAudios, selected)
                job.startVkDeleteAction(adapter!!.audioList as VkAudios, selected, fragment)
            }
            R.id.item_to_my2 -> {
                // secondId of the current state is used as the target playlist id.
                val state = adapter!!.audioList.state as VkState
                val id = state.secondId

                // After a successful add, the selected rows are removed from the shown list
                // through the same helper that deletes.
                val job = addSelectedToPlaylist(id, adapter!!.audioList as VkAudios, selected)
                job.startVkDeleteAction(adapter!!.audioList as VkAudios, selected, fragment)
            }
            R.id.item_delete_cache -> {
                val cachedTracks = adapter!!.audioList.getSelectedItems(selected) as MutableList<VkAudio>
                val dao = VkDB.instance

                // If none of the selected tracks is cached, only a toast is shown.
                val responses = dao.hasAnyCached(cachedTracks)
                if (responses) {
                    // A stored true under sureDeleteKey skips the confirm dialog.
                    val agree = App.preferences.getBoolean(sureDeleteKey, false)
                    if (agree)
                        deleteFromCache(cachedTracks, selected)
                    else {
                        val sureDialog = SureDialog.FACTORY.create(sureDeleteKey,
                                fragment.getString(R.string.sure_delete_track_from_cache), 0)

                        sureDialog.setCancelable(true)
                        sureDialog.setCallback { deleteFromCache(cachedTracks, selected) }
                        sureDialog.showDialog(fragment.fragmentManager!!, "SureDialog_vk_multi")
                    }
                } else ToastHelper.showText("You didn't select any cached track")
            }
            else -> return super.performAction(menuId, selected)
        }
        return true
    }


    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.item_download_all) {
            downloadAll()
            return true
        }
        return super.onMenuItemSelected(item)
    }

    override fun getMenuResId(): Int = R.menu.multi_simple_vk

    fun downloadAll() {
        // Ignored while an earlier download scan is still running.
        if (disposable != null) return

        // Passing null means every row counts as selected.
        if (adapter != null && adapter!!.count != 0) downloadTracks(null)
        else ToastHelper.showResource(R.string.nothing_to_download)
    }

    @SuppressLint("CheckResult")
    private fun deleteFromCache(list: List<VkAudio>, b: BooleanArray) {
        // Called with true before the background delete and with false once it completes.
        fragment.updateMainFragment(true)
        val so = Completable.fromAction { VkDB.instance.deleteCachedTracks(list) }
        so.subscribeOnAndObserveMain(RemoteSizeHelper.scheduler)
                .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    fragment.updateMainFragment(false)

                    // In an offline list the cleared tracks drop out entirely; elsewhere the rows
                    // stay and are only redrawn.
                    if ((adapter!!.audioList.state as VkState).isOfflineItem()) {
                        adapter!!.audioList.removeSelected(b)
                    } else {
                        adapter!!.notifyDataSetChanged()
                    }
                }
    }

    private fun downloadTracks(selected: BooleanArray?) {
        val onsub = Callable {
            // Works on a copy, so changes to the adapter during the scan do not shift indices.
            val list = adapter!!.audioList.copy() as VkAudios
            // A stale selection shorter than the list caps the scan: a list of 10 with a selection
            // of 8 checks indices 0 to 7.
            val size = if (selected == null) list.size() else min(list.size(), selected.size)
            val data = ArrayList<DownloadData>()
            for (i in 0 until size) {
                if (selected == null || selected[i]) {
                    val audio = list.getItem(i)
                    // Unplayable tracks and tracks already cached are skipped.
                    if (!audio.isUnplayable && !audio.isCached(false)) {
                        val downloadData = VkAudioListController.createDownloadData(list, i, true)
                        data.add(downloadData)
                    }
                    // stop once the download limit is passed
                    if (i > downloadLimit) {
                        break
                    }
                }
            }
            data
        }

        // Builds the list off the main thread, then hands it to DownloadingService; an empty
        // result shows a toast.
        disposable = Async.fromCallable(onsub)
                .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                .subscribe {
                    disposable = null
                    if (it.size > 0) DownloadingService.addDownloads(it)
                    else ToastHelper.showText(App.instance.getString(R.string.nothing_to_download))
                }
    }

    companion object {
        /**
         * Preference key that records whether the user has agreed to cache deletion without being
         * asked.
         */
        private var sureDeleteKey = "sureDeleteMultiCache"
        val downloadLimit: Int = 2000

        fun addSelectedToPlaylist(id: Long, audios: VkAudios, selected: BooleanArray): Observable<Boolean> {
            // Builds the playlist with the loaded account's user id as owner; the title is left
            // empty.
            val playlist = PlaylistVk(id = id, ownerId = VkAccount.load().userId, title = "")
            return VkApi
                    .addToPlaylist(audios.getSelectedItems(selected), playlist, false)
        }

        fun removeSelectedFromVk(audios: VkAudios, selected: BooleanArray): Observable<Boolean> {
            return VkApi.deleteFromMyMusic(audios.getSelectedItems(selected))
        }
    }
}
