/*
 * Handles the multi-select action mode for local tracks: each menu action runs on the selected
 * items of the adapter's audio list, found through a boolean flags array. Writes to files on a
 * read-only SD card first send the user to a folder chooser permission request, with a callback
 * bundle put into the fragment's arguments. onActivityResult then reads that bundle and replays
 * the action. File deletion runs off the main thread inside one playlist database transaction,
 * with the MediaScanner scanning flag set, which makes the other actions here refuse to run.
 */
package io.landaria.player.Helpers.actioncontroller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.local.LocalTracksFragment
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource
import io.landaria.player.Utils.toArrayList

class MultipleActionLocalController(fragment: AbsTracksFragment<*, *>) : TracksActionModeController(fragment) {
    companion object {
        /**
         * Returns the first non-null path for which findSdCardRoot finds a root, skipping nulls;
         * for example [null, "/a", "/b"] where only "/b" has a root gives "/b", and an empty list
         * gives null.
         */
        fun findExistingPath(audioPathList: List<String?>): String? {
            for (path in audioPathList) {
                val root = path?.let { NeoFile.findSdCardRoot(it) }
                if (root != null) {
                    return path
                }
            }

            return null
        }

        fun startFolderChooserForAudio(localAudio: LocalAudio, requestCode: Int, fragment: Fragment, callbackRequestCode: Int): Boolean {
            return startFolderChooserForPath(localAudio.sourceUrl, requestCode, fragment, callbackRequestCode)
        }

        fun startFolderChooserForPath(path: String, requestCode: Int, fragment: Fragment, callbackRequestCode: Int): Boolean {
            val b = Bundle()
            b.putInt("callback_int", callbackRequestCode)
            return startFolderChooser(path, requestCode, fragment, b)
        }

        /**
         * Asks for SD card access when [path] is not writable; returns true if the caller may go on right away.
         */
        fun startFolderChooser(path: String, requestCode: Int, fragment: Fragment, bundle: Bundle?): Boolean {
            // When this is false, nothing is stored and true is returned, so the caller goes on
            // without a permission request.
            val b = path.let { NeoFile.isReadOnlySdCard(it) }

            var result = true
            if (b) {
                // The callback bundle is kept in the fragment's arguments under "callback", so it
                // can be read back when the chooser result arrives.
                if (fragment.arguments == null) {
                    val bundle1 = Bundle()
                    bundle1.putBundle("callback", bundle)
                    fragment.arguments = bundle1
                } else {
                    fragment.arguments!!.putBundle("callback", bundle)
                }


                FoldersChooserDialog.startSdcardPermissionRequest(fragment, requestCode)
                result = false
            }

            return result
        }
    }

    init {
        // Attaches the save listener to a TagsDialog that is already in the fragment manager under
        // the tag showTagsDialog uses, so its edits reach this adapter.
        fragment.fragmentManager?.let {
            (it.findFragmentByTag("TagsDialogMultiply") as TagsDialog?)
                    ?.setOnSaveListener { editableAudioPositions, audioList ->
                        for (i in editableAudioPositions.indices) {
                            (adapter!!.audioList as LocalAudios).insertItem(editableAudioPositions[i], audioList[i] as LocalAudio, true)
                        }
                    }
        }
    }

    private fun isChooserRequest(requestCode: Int): Boolean {
        return requestCode == 3731 || requestCode == 3732
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results for the two chooser request codes sent from this class are
        // handled; anything else stops after the superclass has seen it.
        if (resultCode != Activity.RESULT_OK || !isChooserRequest(requestCode)) {
            return
        }

        // A null from parseSureResult ends handling, so no action is replayed.
        val result = FoldersChooserDialog.parseSureResult(data, fragment) ?: return
        handleDialogResult(result.callback, requestCode, data)
    }

    private fun handleDialogResult(callback: Bundle?, requestCode: Int, data: Intent?) {
        when (requestCode) {
            3731 -> {
                // Replays the file deletion after an 800 ms delay, and only if the action mode is
                // still active and the fragment is usable.
                fragment.view!!.postDelayed({
                    if (!isActive() || fragment.isUnavailable) return@postDelayed

                    val selectedFlags = adapter!!.selectedFlags!!
                    // The replay happens only when the flags array is as long as the adapter's
                    // item count, so the stored flags still line up with the list.
                    if (selectedFlags.size == adapter!!.count) {
                        performAction(R.id.menu_add_to_playlist, selectedFlags)
                        finishActionMode()
                    }
                }, 800)
            }
            // Reads the flags that menu_select_covers stored before it asked for permission; if
            // the bundle or array is missing, showTagsDialog returns without showing anything.
            3732 -> showTagsDialog(callback?.getBooleanArray("callback_boolean_array"))
        }
    }

    private fun showTagsDialog(selectedFlags: BooleanArray?) {
        if (selectedFlags == null) return

        val selectedAudios = adapter!!.audioList.getSelectedItems(selectedFlags)
        val dialog = TagsDialog.newInstanceFromAudioList(
                selectedAudios.toArrayList(),
                selectedFlags.indices.filter { selectedFlags[it] }.toArrayList(),
                true,
                adapter!!.audioList.state.playlistId
        )

        // Each edited audio goes back into the list at the position it was taken from.
        dialog.setOnSaveListener { editableAudioPositions, audioList ->
            for (i in editableAudioPositions.indices) {
                (adapter!!.audioList as LocalAudios).insertItem(editableAudioPositions[i], audioList[i] as LocalAudio, true)
            }
        }

        dialog.show(fragment.activity!!.supportFragmentManager, "TagsDialogMultiply")
    }
    override fun getMenuResId() = R.menu.menu_edit_multiple


    override fun addMenuItems(menu: Menu) {
        super.addMenuItems(menu)

        // The multiple remove item stays only when the list is a TRACKS list whose queueModified
        // is 0; in every other case it is taken out of the menu.
        if (adapter!!.audioList.state.itemId == DataSource.ItemType.TRACKS && adapter!!.audioList.state.queueModified == 0) {
            return
        }

        menu.removeItem(R.id.menu_remove_multiple)
    }

    override fun performAction(id: Int, selectedFlags: BooleanArray): Boolean {
        when (id) {
            R.id.menu_find_cover -> {
                val selectedTracks = adapter!!.audioList.getSelectedItems(selectedFlags)
                val dialog = CoversDialog
                        .newInstance(selectedTracks.toArrayList(), selectedFlags.indices.filter { selectedFlags[it] }.toArrayList())
                dialog.show(fragment.activity!!.supportFragmentManager, CoversDialog::class.java.simpleName)
            }

            R.id.menu_add_to_playlist -> {
                if (MediaScanner.isScanning()) {
                    ToastHelper.showResource(R.string.reading_music)
                    return true
                }

                SureDialog.FACTORY
                        .showOnce({
                            val selectedAudios = adapter!!.audioList.getSelectedItems(selectedFlags)
                            val noSelectSuccessful = selectedAudios.find {
                                // find stops at the first track whose path needs SD card
                                // permission, so at most one request is started. Its callback
                                // bundle carries this menu id under "callback_int".
                                !startFolderChooserForAudio(it as LocalAudio, 3731, fragment, id)
                            } != null
                            // The whole deletion is dropped until the permission result replays it
                            // through handleDialogResult.
                            if (noSelectSuccessful) return@showOnce

                            // The items are taken out of the adapter before the background work,
                            // and updateMainFragment(true) is called. The subscription later calls
                            // updateMainFragment(false) whether the work succeeds or fails.
                            adapter!!.audioList.removeSelected(selectedFlags)

                            fragment.updateMainFragment(true)

                            Completable.fromAction {
                                MediaScanner.setScanning(true)
                                // A non-exclusive transaction groups all playlist database
                                // deletes. If an exception is thrown before
                                // setTransactionSuccessful, endTransaction in the finally block
                                // rolls them back. The MediaStore deletes are not part of this
                                // transaction.
                                playlistDB().db.beginTransactionNonExclusive()
                                try {
                                for (track in selectedAudios) {
                                    track as LocalAudio
                                    val path = track.sourceUrl
                                    val file = NeoFile.newInstanceCheckSdcard(path)
                                    // A track is skipped only when its file could not be deleted
                                    // and still exists. A file that is already gone still has its
                                    // rows removed.
                                    if (!file.delete() && file.exists()) continue
                                    // A playlist's rows have their own ids, so the file's rows go by its path.
                                    for (p in playlistDB().playlists) {
                                        playlistDB().db.delete("'playlist${p.id}'", "_data = ?", arrayOf(path))
                                    }

                                    // Besides the per-playlist tables, rows are also removed from
                                    // playlist0 and alltracks.
                                    playlistDB().db.delete("'playlist0'", "_data = ?", arrayOf(path))
                                    playlistDB().db.delete("alltracks", "_data = ?", arrayOf(path))
                                    fragment.activity!!.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", arrayOf(path))
                                }
                                // The folder table is cleared and then rebuilt by collectFolders
                                // from the remaining data.
                                playlistDB().db.delete("tablefolders", null, null)
                                playlistDB().collectFolders()
                                playlistDB().db.setTransactionSuccessful()
                                } finally {
                                playlistDB().db.endTransaction()

                                // The scanning flag is cleared in the finally block, so a failure
                                // still lets the other actions run again.
                                MediaScanner.setScanning(false)
                                }
                            }
                                    .subscribeOnAndObserveMain()
                                    .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                                    .subscribe({
                                        fragment.updateMainFragment(false)
                                    }, {
                                        fragment.updateMainFragment(false)
                                    })
                        }, fragment, "delete_files_multiple_no_ask", ResourceUtils.getStringById(R.string.confirm_delete_title))

                return true
            }

            R.id.menu_remove_multiple -> {
                if (MediaScanner.isScanning()) {
                    ToastHelper.showResource(R.string.reading_music)
                    return true
                }

                // For a TRACKS list, each selected track is also removed from the playlist whose
                // id is the state's path parsed as a Long. The items are read before
                // removeSelected changes the list.
                if (adapter!!.audioList.state.itemId == DataSource.ItemType.TRACKS) {
                    playlistDB().db.beginTransactionNonExclusive()
                    val selectedAudios = adapter!!.audioList.getSelectedItems(selectedFlags)
                    adapter!!.audioList.removeSelected(selectedFlags)
                    for (track in selectedAudios) {
                        track as LocalAudio
                        playlistDB().removePlaylistAudio(track, (adapter!!.audioList.state as LocalState).path!!.toLong())
                    }

                    playlistDB().db.setTransactionSuccessful()
                    playlistDB().db.endTransaction()
                } else {
                    // For other lists the items leave only the in-memory list, and the database is
                    // not touched.
                    adapter!!.audioList.removeSelected(selectedFlags)
                }

            }

            R.id.menu_select_covers -> {
                // Only the first selected path with an SD card root is checked for write access.
                // If no path has a root, the tags dialog opens at once.
                val existingPath = findExistingPath(adapter!!.audioList.getSelectedItems(selectedFlags).map { it.path })
                if (existingPath != null) {
                    val bundle = Bundle()
                    bundle.putBooleanArray("callback_boolean_array", selectedFlags)
                    // False means a permission request was started. The flags were saved in the
                    // callback bundle, and handleDialogResult opens the dialog later.
                    if (!startFolderChooser(existingPath, 3732, fragment, bundle)) {
                        return true
                    }
                }
                showTagsDialog(selectedFlags)
            }

            R.id.menu_go_to_album -> {
                if (MediaScanner.isScanning()) {
                    ToastHelper.showResource(R.string.reading_music)
                    return true
                }

                // The selected audios become the new global playlist, starting at index 0.
                fragment.mainActivity!!.changePlaylistGlobally(adapter!!.audioList.getSelectedAudios(selectedFlags), 0, false, false, true)
            }

            R.id.menu_add_to_playlist_x -> LocalTracksFragment.showToPlaylistDialog(adapter!!.audioList.getSelectedItems(selectedFlags).toArrayList() as ArrayList<LocalAudio>,
                    adapter!!.audioList.state,
                    fragment.fragmentManager!!)

            else -> return super.performAction(id, selectedFlags)
        }

        return true
    }
}
