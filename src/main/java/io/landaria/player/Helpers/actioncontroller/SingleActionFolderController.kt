/*
 * Runs the context-menu actions for one folder in the local folder list: deleting it from disk and
 * the library database, dropping its tracks from the library ("hide"), renaming it and editing
 * tags. A menu choice in performAction first calls
 * MultipleActionLocalController.startFolderChooserForPath; if that returns true the action goes on
 * at once, otherwise the request code comes back through handleActivityResult, which reads the
 * position from the result and dispatches it in handleAction. Delete and hide first show a
 * confirmation dialog whose callback comes from getSureCallback. Disk work goes through
 * runWithProgress, which sets the fragment's progress state around the callable and refreshes the
 * header on success.
 */
package io.landaria.player.Helpers.actioncontroller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.widget.PopupMenu
import androidx.lifecycle.Lifecycle
import io.reactivex.Observable
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.LocalFolder
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Adapters.FolderAdapter
import io.landaria.player.Helpers.ActivityResultHandler
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import java.io.File
import java.util.concurrent.Callable

/**
 * Starts with an empty item list; each position is resolved on demand from the folder fragment and
 * its FolderAdapter.
 */
class SingleActionFolderController(fragment: BaseFragment, originalState: LocalState) :
        LocalDialogActionController<LocalTrackItem>(fragment, originalState, emptyList()), ActivityResultHandler {

    /**
     * Assumes the controller is attached to a LocalFolderFragment; any other fragment throws
     * ClassCastException here.
     */
    val foldersFragment: LocalFolderFragment
        get() {
            return fragment as LocalFolderFragment
        }

    /**
     * Wraps deleteFromDb so the disk-plus-database delete can be handed to runWithProgress.
     */
    private class FolderDeleteCallable(private val file: File) : Callable<Boolean> {
        override fun call(): Boolean {
            return deleteFromDb(file)
        }
    }

    /**
     * Wraps FoldersChooserDialog.renameFolder with the name typed in the edit dialog; created in
     * onPlaylistCreated.
     */
    private class FolderChooseCallable(private val folder: File, private val name: String) : Callable<Boolean> {
        override fun call(): Boolean {
            return FoldersChooserDialog.renameFolder(folder, name)
        }
    }

    /**
     * Adapts a folder into the SearchItem used as the context-menu header: description is the
     * folder name and titleStream emits the coverUrl captured from the adapter.
     */
    private class FolderItem(val folder: LocalFolder, private val coverUrl: String) : SearchItem {

        override val titleStream: Observable<String>
            get() = Observable.just(coverUrl)

        override val count: Int
            get() = 2130772437

        override val description: String?
            get() = folder.name
    }

    /**
     * Parent handlers run first; only ids they leave unhandled reach the folder cases, and any
     * other id returns false.
     */
    override fun performAction(id: Int, position: Int): Boolean {
        if (super.performAction(id, position)) {
            return true
        }

        val path = foldersFragment.getFolderAt(position).path

        when (id) {
            // When startFolderChooserForPath returns false nothing more happens here; the same
            // request code later arrives in handleActivityResult together with the position.
            R.id.menu_trash -> if (MultipleActionLocalController.startFolderChooserForPath(path, deleteCode, fragment, position)) {
                deleteFolderAt(position)
            }
            R.id.menu_hide -> if (MultipleActionLocalController.startFolderChooserForPath(path, hideCode, foldersFragment, position)) {
                hideStoreAt(position)
            }
            R.id.menu_rename -> if (MultipleActionLocalController.startFolderChooserForPath(path, shareCode, fragment, position)) {
                shareFolderAt(position)
            }
            else -> return false
        }

        return true
    }

    /**
     * Dispatches by request code, not menu id. hideCode goes straight to hideFolder with no
     * confirmation, while deleteCode still shows the confirmation dialog.
     */
    fun handleAction(position: Int, id: Int): Boolean {
        when (id) {
            hideCode -> hideFolder(position)
            shareCode -> shareFolderAt(position)
            deleteCode -> deleteFolderAt(position)
            SingleActionLocalListController.playlistRequestCode -> showTags(position)
            else -> return false
        }
        return true
    }

    /**
     * An OK result with any folder code is reported as handled even when parseSureResult gives
     * null. A result with no callbackInt throws at the !! below.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode == Activity.RESULT_OK && isFolderAction(requestCode)) {
            val callbackDir = FoldersChooserDialog.parseSureResult(data, fragment)
            if (callbackDir != null) {
                val pos = callbackDir.callbackInt!!
                handleAction(pos, requestCode)
            }
            return true
        }
        return false
    }

    /**
     * Throws if the fragment's adapter is null or is not a FolderAdapter.
     */
    override fun getContextItems(position: Int): SearchItem {
        val adapter = foldersFragment.adapter!!
                as FolderAdapter
        val folder = adapter.entriesFiles[position]
        val url = adapter.mapCovers[folder.path]
        return FolderItem(folder, url ?: "")
    }

    /**
     * Needs toRename to hold the folder path; when it is null this throws before any rename
     * starts.
     */
    override fun onPlaylistCreated(pls: String) {
        val currentPath = toRename ?: throw NullPointerException()
        val file = File(currentPath)
        runWithProgress(FolderChooseCallable(file, pls))
    }

    /**
     * The key ties the dialog to getSureCallback, which turns deleteKey into deleteFolder.
     */
    private fun deleteFolderAt(position: Int) {
        showSureDialog(position, deleteKey, ResourceUtils.getStringById(R.string.delete))
    }

    private fun hideStoreAt(position: Int) {
        showSureDialog(position, hideKey, ResourceUtils.getStringById(R.string.hide))
    }

    private fun deleteFolder(file: File) {
        runWithProgress(FolderDeleteCallable(file))
    }

    /**
     * The subscription is not stored; bindUntilEvent disposes it at ON_DESTROY, so the callback
     * does not run after the fragment is destroyed.
     */
    @SuppressLint("CheckResult")
    private fun runWithProgress(callable: Callable<Boolean>) {
        // Progress is switched on before the work starts and switched off first thing in the
        // callback.
        foldersFragment.updateMainFragment(true)
        Async.fromCallable(callable)
                .bindUntilEvent(foldersFragment, Lifecycle.Event.ON_DESTROY)
                .subscribe { result ->
                    val folderFrag = foldersFragment
                    folderFrag.updateMainFragment(false)
                    // A false result, for example when canDelete met an entry it could not write,
                    // shows the access error toast.
                    if (result!!) {
                        folderFrag.getHeaderHolder()
                    } else {
                        ToastHelper.showText(ResourceUtils.getStringById(R.string.access_error))
                    }
                }
    }

    /**
     * Paths that NeoFile.newInstanceCheckSdcard cannot resolve to a file stop here with a toast
     * and leave the database untouched.
     */
    private fun hideFolder(position: Int) {
        val path = foldersFragment.getFolderAt(position).path
        if (NeoFile.newInstanceCheckSdcard(path).file == null) {
            ToastHelper.showText(ResourceUtils.getStringById(R.string.msg_file_not_supported) + ": Can not hide this dir")
            return
        }

        // Hiding only removes library rows whose _data lies under the folder path. Files on
        // disk are left as they are.
        playlistDB().db.delete("alltracks", "_data LIKE ? ", arrayOf("$path/%"))
        foldersFragment.getHeaderHolder()
    }

    /**
     * Opens the edit dialog prefilled with the folder's file name and passes folder.path along
     * with it.
     */
    private fun shareFolderAt(position: Int) {
        val folder = foldersFragment.getFolderAt(position)
        showEditDialog(5, FileUtils.getFileName(folder.name), folder.path, null)
    }

    /**
     * Always returns a callback; a key other than deleteKey or hideKey gives one that does
     * nothing. The folder is looked up by position when the callback runs, not when the dialog
     * opens.
     */
    override fun getSureCallback(key: String): ((pos: Int) -> Unit)? {
        return { pos ->
            if (key == deleteKey)
                deleteFolder(File(foldersFragment.getFolderAt(pos).path))
            else if (key == hideKey) {
                hideFolder(pos)
            }
            Unit
        }
    }

    /**
     * Runs lazily on subscribe; any existing file or directory with that name in the state's
     * current path counts as taken.
     */
    override fun isNameTaken(s: String): Observable<Boolean> {
        return Observable.fromCallable {
            File((foldersFragment.state as LocalState).path, s).exists()
        }
    }

    /**
     * For a folder /sdcard/Music/A the copied state gets path /sdcard/Music/A and the tracks are
     * loaded from that directory.
     */
    override fun getItemData(position: Int): LocalAudios {
        val adapter = foldersFragment.adapter!!
                as FolderAdapter
        val folderPath = adapter.entriesFiles[position].path
        // The state is cloned so that retargeting path does not change the original state.
        val state = getOriginalState().clone()
        state.path = folderPath
        val bundle = LocalFolderFragment.loadFolderTracks(File(folderPath))
        return LocalAudios(state, bundle)
    }

    override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
        super.inflateMenu(popupMenu, position)
        popupMenu.inflate(R.menu.menu_folder_context)
    }

    companion object {
        /**
         * These three codes and playlistRequestCode are the only ones isFolderAction accepts; the
         * private setters keep them fixed outside this class.
         */
        var deleteCode = 375
            private set
        var shareCode = 376
            private set
        var hideCode = 374
            private set

        /**
         * Passed to showSureDialog and compared again in getSureCallback.
         */
        private val deleteKey = "deleteFolderNoAsk"
        private val hideKey = "hideStoreNoAsk"

        fun isFolderAction(code: Int): Boolean =
                code == deleteCode || code == shareCode ||
                        code == hideCode || code == SingleActionLocalListController.playlistRequestCode

        // удаляет файл или папку со всем содержимым, true если всё удалено
        fun canDelete(fileOrDirectory: NeoFile): Boolean {
            // Depth-first: children are deleted before their directory. The first failure returns
            // false, so with children a and b, where b is not writable and a is listed first, a is
            // already gone and the directory stays.
            if (!fileOrDirectory.canWrite()) {
                return false
            }
            if (fileOrDirectory.isDirectory) {
                // A directory whose listing is null counts as a failed delete.
                val children = fileOrDirectory.listFiles() ?: return false
                for (child in children) {
                    if (!canDelete(child)) {
                        return false
                    }
                }
            }
            return fileOrDirectory.delete()
        }

        fun deleteFromDb(f: File): Boolean {
            // Rows are removed only after the disk deletion fully succeeded. For /sdcard/Music/A
            // the pattern is "/sdcard/Music/A/%", applied to both tables in one transaction.
            val deleted = canDelete(NeoFile.newInstanceCheckSdcard(f))
            if (deleted) {
                val folderPath = FileUtils.getCanonicalOrAbsolutePath(f)
                val where = "$folderPath/%"
                playlistDB().db.beginTransactionNonExclusive()
                playlistDB().db.delete("alltracks", "_data LIKE ? ", arrayOf(where))
                // tablefolders also matches the folder row itself by exact path; alltracks is
                // matched only by entries below it.
                playlistDB().db.delete("tablefolders", "_data = ? OR _data like ? ", arrayOf(folderPath, where))
                playlistDB().db.setTransactionSuccessful()
                playlistDB().db.endTransaction()
            }
            return deleted
        }
    }
}
