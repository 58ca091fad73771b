/*
 * Shows and runs the popup-menu actions for one row of a local track list: removing it from a
 * playlist, deleting its file, adding it to a playlist, opening its artist or album, playing it
 * and setting it as ringtone. fillMenu adds items only where they apply, and handleMenuItem
 * dispatches the chosen id. Deleting a file starts a folder chooser with deleteRequestCode; a true
 * result from the chooser goes straight to adjustPosition, and a chooser result comes back through
 * handleActivityResult and onFolderChosen. adjustPosition either deletes at once or asks first
 * with a SureDialog. deleteFileInner deletes the file and its database rows in a callable, and
 * DeleteFileConsumer then removes the row from the list or the playing queue.
 */
package io.landaria.player.Helpers.actioncontroller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.widget.PopupMenu
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.LocalTracksFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.ActivityResultHandler
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource

class SingleActionLocalListController(
        fragment: BaseFragment,
        absListAudio: LocalAudios,
        allowActions: Boolean
) : SingleActionListController<LocalAudios>(fragment, absListAudio, allowActions),
        ActivityResultHandler {

    /**
     * A SureDialog still in the fragment manager under this tag has no callback from this
     * controller, so it is attached again here; the tag must match the one used in adjustPosition.
     */
    init {
        fragment.fragmentManager?.findFragmentByTag("DeleteFileSureDialog")
                ?.let { (it as SureDialog)
                    .setCallback { position ->
                        deleteFileInner(position)
                    }
                }
    }

    /**
     * Returns null when the position has no item or the album can't be opened, so no extra action
     * is offered.
     */
    override fun getExtraAction(position: Int): (() -> Unit)? {
        val audio = audios.getItemOrNull(position)
        return audio?.let {
            if (canGotoAlbum(it)) {
                { openAlbum(it) }
            } else null
        }
    }

    override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
        super.inflateMenu(popupMenu, position)
        popupMenu.inflate(R.menu.gena_local_tracks)
    }

    override fun fillMenu(menu: Menu, position: Int) {
        super.fillMenu(menu, position)
        val audio = audios.getItemOrNull(position)
        // Delete-track is only offered in a playlist view whose LocalState has addValue 1, which
        // SingleActionPlaylistController.cloneStateAt sets when the playlist item is checked; the
        // order values 4, 7 and 10 fix where the added items sit in the menu.
        if (canShowShare() && audios.state.itemId == DataSource.ItemType.PLAYLIST && (audios.state as LocalState).addValue == 1) {
            menu.add(0, R.id.itemDeleteTrack, 10, R.string.delete_track).icon = ResourceUtils.resolveDrawable(R.attr.playlist_remove, fragment.context!!)
        }
        if (audio != null && canGotoArtist(audio)) {
            menu.add(0, R.id.itemGotoArtist, 4, R.string.gotoArtist).icon = ResourceUtils.resolveDrawable(R.attr.menu_album, fragment.context!!)
        }
        if (audio != null && canGotoAlbum(audio)) {
            menu.add(0, R.id.itemGotoAlbum, 7, R.string.gotoAlbum).icon = ResourceUtils.resolveDrawable(R.attr.album, fragment.context!!)
        }
    }

    override fun handleMenuItem(id: Int, position: Int): Boolean {
        // A position without an item still lets the base class handle the id.
        val track = audios.getItemOrNull(position) ?: return super.handleMenuItem(id, position)
        when (id) {
            R.id.itemDeleteTrack -> removeFromPlaylist(position)
            // Uses deleteRequestCode, so a chooser result for this action ends in adjustPosition.
            R.id.itemDeleteFile -> if (MultipleActionLocalController.startFolderChooserForAudio(track, deleteRequestCode, fragment, position)) {
                adjustPosition(position)
            }
            R.id.itemAddToPlaylist -> addToPlaylist(track)
            R.id.itemGotoArtist -> openArtist(track)
            // Only paths that MainActivity.isPlaylistFile accepts can be moved, and
            // playlistRequestCode sends the chooser result to showTags.
            R.id.itemMoveTo -> {
                val path = track.path
                if (path != null && MainActivity.isPlaylistFile(path)) {
                    if (MultipleActionLocalController.startFolderChooserForPath(path, playlistRequestCode, fragment, position)) {
                        showTags(position)
                    }
                }
            }
            R.id.itemGotoAlbum -> openAlbum(track)
            R.id.itemPlay -> fragment.mainActivity!!.playSavedAudio(track)
            R.id.itemSetRingtone -> DeviceUtils.setAsRingtone(track)
            else -> return super.handleMenuItem(id, position)
        }
        // Every id matched above counts as handled; other ids return whatever the base class
        // returns.
        return true
    }

    /**
     * The request code picks the action that continues after the chooser: 372 shows tags and 371
     * deletes.
     */
    protected fun onFolderChosen(position: Int, requestCode: Int) {
        if (requestCode == playlistRequestCode) {
            showTags(position)
        } else if (requestCode == deleteRequestCode) {
            adjustPosition(position)
        }
    }

    protected fun addToPlaylist(audio: LocalAudio) {
        // While the media scanner runs, an error toast is shown instead of the playlist dialog.
        if (MediaScanner.isScanning()) {
            ToastHelper.showGenericError()
        } else {
            LocalTracksFragment.showToPlaylistDialog(SingleActionListController.singletonList(audio), audios.state, supportFragmentManager)
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The result is consumed even when parseSureResult yields null; callbackInt carries the
        // row position that was passed to the chooser.
        if (resultCode == Activity.RESULT_OK && isFolderRequest(requestCode)) {
            FoldersChooserDialog.parseSureResult(data, fragment)?.let {
                onFolderChosen(it.callbackInt!!, requestCode)
            }
            return true
        }
        return false
    }

    /**
     * Asks for confirmation unless the LocalTracksFragment.deleteFileKey preference is true.
     */
    protected fun adjustPosition(position: Int) {
        // While the media scanner runs, nothing is deleted and the user is asked to wait.
        if (MediaScanner.isScanning()) {
            ToastHelper.showResource(R.string.pleaseWaitAMinute)
            return
        }
        if (App.preferences.getBoolean(LocalTracksFragment.deleteFileKey, false)) {
            deleteFileInner(position)
        } else {
            SureDialog.create(
                    LocalTracksFragment.deleteFileKey,
                    ResourceUtils.getStringById(R.string.sureToDeleteTrack),
                    position)
                    .apply {
                        setCallback { position ->
                            deleteFileInner(position)
                        }
                    }.show(fragment.fragmentManager!!, "DeleteFileSureDialog")
        }
    }

    @SuppressLint("CheckResult")
    private fun deleteFileInner(position: Int) {
        // The position is resolved to a track before the callable runs; DeleteFileConsumer uses
        // the same position afterwards.
        val track = audios.getItemOrNull(position) ?: return
        Observable.fromCallable {
            val path = track.sourceUrl
            val file = NeoFile.newInstanceCheckSdcard(path)
            // Passes when the delete succeeded or the file is already gone; otherwise an
            // IllegalStateException goes to ErrorLogger and the list is left unchanged.
            check(file.delete() || !file.exists()) { "File not deleted: $path" }
            // The file's rows are removed from every playlist table, from 'playlist0' and from
            // alltracks, and collectFolders runs before the transaction is committed.
            playlistDB().db.beginTransactionNonExclusive()
            // A playlist's rows have their own ids, so the file's rows go by its path.
            for (playlist in playlistDB().playlists) {
                playlistDB().db.delete("'playlist${playlist.id}'", "_data = ?", arrayOf(path))
            }
            playlistDB().db.delete("'playlist0'", "_data = ?", arrayOf(path))
            playlistDB().db.delete("alltracks", "_data = ?", arrayOf(path))
            playlistDB().collectFolders()
            playlistDB().db.setTransactionSuccessful()
            playlistDB().db.endTransaction()

            // The MediaStore entry is removed only after the database rows have been committed.
            LocalTracksFragment.deleteFileFromMediaStore(fragment.mainActivity!!, path)
        }.subscribeOnAndObserveMain()
                .subscribe(DeleteFileConsumer(position), ErrorLogger)
    }

    private fun removeFromPlaylist(position: Int) {
        if (MediaScanner.isScanning()) {
            ToastHelper.showResource(R.string.pleaseWaitAMinute)
            return
        }
        val track = audios.getItemOrNull(position) ?: return
        // The view's LocalState path holds the playlist id as text, which
        // SingleActionPlaylistController.cloneStateAt writes.
        playlistDB().removePlaylistAudio(track, (audios.state as LocalState).path!!.toLong())
        audios.removeAndUpdate(position)
    }

    private fun canGotoAlbum(track: LocalAudio): Boolean {
        // A fragment that isn't an AbsListFragment always allows opening the album; an album list
        // never links to an album again.
        return !track.album.isNullOrEmpty() && (fragment !is AbsListFragment<*, *, *> || (fragment as AbsListFragment<*, *, *>).state.itemId != DataSource.ItemType.ALBUM)
    }

    private fun canGotoArtist(track: LocalAudio): Boolean {
        // Same rule as canGotoAlbum, using artist2 and the ARTIST item type.
        return !track.artist2.isNullOrEmpty() && (fragment !is AbsListFragment<*, *, *> || (fragment as AbsListFragment<*, *, *>).state.itemId != DataSource.ItemType.ARTIST)
    }

    /**
     * The new fragment gets a copy of the current state narrowed to the track's artist.
     */
    fun openArtist(track: LocalAudio) {
        fragment.refreshIfList()
        fragment.switchContent(TracksLocalFragment().setState(
                (audios.state as LocalState).withState(DataSource.ItemType.ARTIST, track.artist2)
        ), true)
    }

    fun openAlbum(track: LocalAudio) {
        fragment.refreshIfList()
        fragment.switchContent(TracksLocalFragment().setState(
                (audios.state as LocalState).withState(DataSource.ItemType.ALBUM, track.album, track.artist2)
        ), true)
    }

    private fun isFolderRequest(requestCode: Int): Boolean {
        return requestCode == deleteRequestCode || requestCode == playlistRequestCode
    }

    /**
     * The list may have changed while the file was being deleted, so the position is checked
     * first: with 5 items, position 5 returns without any change. A state with queueModified 0
     * always uses plain removal.
     */
    private inner class DeleteFileConsumer(private val position: Int) : Consumer<Unit> {

        override fun accept(unit: Unit) {
            if (audios.size() <= position) {
                return
            }
            audios.state.let {
                if (it.queueModified == 0) {
                    audios.removeAndUpdate(position)
                } else {
                    // The list is the playing queue, so it is changed through the activity
                    if (it == PlayingService.currentState && audios.size() == PlayingService.audios.size()) {
                        val activity = fragment.mainActivity
                        activity?.actionThatCanChangeQueue { newAudios ->
                            newAudios.removeAndUpdate(position)
                        }
                    } else audios.removeAndUpdate(position)
                }
            }
        }

    }

    /**
     * Only logs the error; the user sees no message and the row stays.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            throwable.printDebug()
        }

    }

    companion object {
        /**
         * These codes tell delete results (371) apart from move results (372) in
         * handleActivityResult.
         */
        private val deleteRequestCode = 371
        val playlistRequestCode = 372
    }
}
