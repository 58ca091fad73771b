/*
 * Base for local track lists. It adds a sort menu, a media rescan on refresh and a return to the
 * previous state on back. Sorting opens a preference dialog whose keys come from
 * LocalTrackItem.getSortNames for the current item type and folder or playlist. The companion
 * offers static helpers to delete a file's MediaStore audio row and to open the add-to-playlist
 * dialog.
 */
package io.landaria.player.Fragments.local

import android.content.Context
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import io.landaria.player.App
import io.landaria.player.Adapters.AudioSelectionAdapter
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.reportOrPrint
import io.landaria.player.plugin.DataSource

abstract class LocalTracksFragment<T : AudioSelectionAdapter> : AbsTracksFragment<LocalState, T>() {

    companion object {
        val deleteFileKey = "deleteFileNoAsk"

        /**
         * Deletes every external audio row whose DATA column equals the given path, passed as a
         * selection argument. It returns quietly on a null resolver or a null path, and any
         * exception from the delete is swallowed.
         */
        fun deleteFileFromMediaStore(c: Context, string: String?) {
            try {
                val resolver = c.contentResolver ?: return
                if (string == null) return
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + " = ?", arrayOf(string))
            } catch (ignored: Exception) {

            }

        }

        /**
         * From a playlist's own tracks (its id kept in the state's path) that playlist is left out
         * of the choice.
         */
        fun showToPlaylistDialog(localAudios: ArrayList<LocalAudio>, state: AbsState<*>, fm: FragmentManager) {
            (if (state.itemId == DataSource.ItemType.PLAYLIST) ToPlaylistDialog.newInstance(localAudios, (state as LocalState).path!!.toLong())
            else ToPlaylistDialog.newInstance(localAudios))
                    .showDialog(fm, "ToPlaylistDialog")
        }
    }

    /**
     * Search filters the adapter's current audio list. Before an adapter exists, the filter source
     * is null.
     */
    override fun createSearchFragment(): SearchResultFragment = LocalSearchResultFragment().apply {
        filterSource = this@LocalTracksFragment.adapter?.audioList
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The sort menu is added only while state.queueModified is 0.
        if (state.queueModified != 0)
            return
        inflater.inflate(R.menu.menu_local_tracks, menu)
    }

    // A rescan requested while the scanner is still running is reported, but started anyway
    override fun onRefreshStarted(swipeLayout: View?) {
        if (MediaScanner.isScanning())
            Errors.onIgnoredError(IllegalStateException())
        mainActivity!!.rescan()
    }

    /**
     * The loading state replaces the result whenever external storage is not mounted.
     */
    override fun onDataLoaded(data: ItemProvider<*>, clear: Boolean, fromCache: Boolean) {
        super.onDataLoaded(data, clear, fromCache)
        if (!FileUtils.isExternalStorageMounted) {
            showLoadingState()
        }
    }

    /**
     * The base class handles the error first, and the throwable is then reported or printed.
     */
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        throwable.reportOrPrint()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_sort) {
            var sortParams = resources.getStringArray(R.array.sort_array).toMutableList()
            val folder: String?
            val isFolderOrPlaylist = state.itemId == DataSource.ItemType.FOLDER || state.itemId == DataSource.ItemType.PLAYLIST
            // Folders and playlists get only the first four sort options; for example, a six-entry
            // array shows entries 0 to 3. Other lists get the whole array plus a rating option.
            // The folder key is the path for a folder, the title for a playlist, and null
            // otherwise.
            if (isFolderOrPlaylist) {
                folder = if (state.itemId == DataSource.ItemType.FOLDER)
                    (state as LocalState).path else (state as LocalState).title
                sortParams = sortParams.subList(0, 4)
            } else {
                sortParams.add(ResourceUtils.getStringById(R.string.sort_by_rating))
                folder = null
            }
            // The pair's first value becomes part of the preference keys, "sort<first>_pos" for
            // the stored position and "sort<first>" for the dialog. The second value is the
            // default position when nothing is stored.
            val info = LocalTrackItem.getSortNames(state.itemId, folder)
            PrefDialog.FACTORY
                    .createWithCheckbox(App.preferences.getInt("sort${info.first}_pos", info.second),
                            sortParams.toTypedArray(),
                            getString(R.string.sort), "sort${info.first}",
                            getString(R.string.reverse_order))
                    .showDialog(fragmentManager!!, "PrefDialog")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onEmpty() {
        showLoadingState()
    }

    /**
     * When the base does not handle back, the previous state is restored. The method still returns
     * false, so the caller also treats the press as unhandled.
     */
    override fun onBackPressed(): Boolean {
        val handled = super.onBackPressed()
        if (!handled) {
            setState(state.restorePreviousState())
        }
        return handled
    }
}
