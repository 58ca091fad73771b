/*
 * Base for local track-list screens driven by a LocalState. The companion opens the
 * add-to-playlist dialog and removes MediaStore audio rows by file path. The sort menu is inflated
 * only at state level 0. Its dialog is built from sort_array, trimmed for playlists and albums and
 * extended with a by-file option otherwise. The chosen position is stored in preferences under a
 * key derived from LocalItem.sort. Back presses that the base class does not handle move to the
 * parent state.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.Utils.ResourceUtils
import android.content.Context
import android.provider.MediaStore
import android.support.v4.app.FragmentManager
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import io.landaria.player.Adapters.DotsMenuListener
import io.landaria.player.App
import io.landaria.player.Datas.AudioData
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.SortMode
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.LogUtils

abstract class AbsTracksLocalFragment<T: DotsMenuListener> : AbsTracksFragment<LocalState, T>() {

    companion object {
        val deleteFileAction = "deleteFileNoAsk"

        fun showAddToPlaylistDialog(tracks: ArrayList<LocalAudio>, state: AbsState<*>, fm: FragmentManager) {
            // For playlist state, the dialog also gets the current playlist id; the state must
            // then be a LocalState with a non-null numeric playlistId, or the !! or toLong throws.
            val dialog = if (state.type == SortMode.PLAYLISTS) {
                ToPlaylistDialog.newInstance(tracks, (state as LocalState).playlistId!!.toLong())
            } else {
                ToPlaylistDialog.newInstance(tracks)
            }
            dialog.show(fm, "ToPlaylistDialog")
        }

        /**
         * Deletes external audio MediaStore rows whose _data column equals filePath; a null path
         * or null resolver does nothing, and any exception is swallowed.
         */
        fun deleteFileFromMediaStore(c: Context, filePath: String?) {
            try {
                val mContentResolver = c.contentResolver ?: return
                val where = "_data = ?"
                if (filePath != null) {
                    mContentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            , where, arrayOf(filePath))
                }
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * The search results get the adapter's menu listener so their dots menu behaves like this
     * list's; the listener is null when there is no adapter.
     */
    override fun createSearchFragment(): SearchResultFragment = LocalSearchResultFragment().apply {
        setMenuListener(this@AbsTracksLocalFragment.adapter?.menuListener)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Sorting is offered only at the top level of the state hierarchy.
        if (state.level == 0) {
            inflater.inflate(R.menu.bar_sort, menu)
        }
    }

    override fun onScanClick(view: View) {
        if (MediaScanner.isScanning()) {
            Errors.report(IllegalStateException())
        }
        mainActivity!!.rescan()
    }

    override fun onDataLoaded(data: AudioData<*>, isInvalidate: Boolean, scrollTo0: Boolean) {
        super.onDataLoaded(data, isInvalidate, scrollTo0)
        if (!FileUtils.isExternalStorageMounted()) {
            reloadData()
        }
    }

    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        LogUtils.logError(throwable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemSort) {
            var sortArray = resources.getStringArray(R.array.sort_array).asList()
                    .toMutableList()

            // Playlists and albums keep only the first four sort entries and pass their playlist
            // or album id to LocalItem.sort; other types get an extra sort-by-file entry and pass
            // null.
            val pairAdd = if (state.type == SortMode.PLAYLISTS ||
                    state.type == SortMode.ALBUMS) {
                val playlistId = if (state.type == SortMode.PLAYLISTS) {
                    state.playlistId
                } else {
                    state.album
                }
                sortArray = sortArray.subList(0, 4)
                playlistId
            } else {
                sortArray.add(ResourceUtils.getStringById(R.string.sort_by_file))
                null
            }

            // The first value of the pair forms both preference keys; the second, as an Int, is
            // the default position when sort<first>_pos is unset. For example, if first were "3",
            // the position is read from "sort3_pos" and the dialog is given "sort3".
            val sortPair = LocalItem.sort(state.type, pairAdd)
            val dialog = PrefDialog.newInstance(
                    App.preferences.getInt("sort${sortPair.first}_pos", sortPair.second.toInt()),
                    sortArray.toTypedArray(), getString(R.string.sort),
                    "sort${sortPair.first}", getString(R.string.reverse_order))
            // This assumes the fragment is attached, so that fragmentManager is not null.
            dialog.show(fragmentManager!!, "PrefDialog")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRefresh() {
        reloadData()
    }

    override fun onBackPressed(): Boolean {
        // The base result is returned as is, so after switching to the parent state the caller
        // still receives false.
        var result = super.onBackPressed()
        if (!result) {
            switchState(state.parentState())
        }
        return result
    }

}
