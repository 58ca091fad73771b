/*
 * Builds and handles the per-track context menu for a list of VK audios, on top of
 * SingleActionListController. fillMenu picks its entries from the track's ownership, the list
 * state's itemId, whether VkDB holds an offline copy and whether an artist is known, and then
 * passes the menu to the superclass. handleMenuItem routes each chosen id to a local action or
 * back to the superclass. Cache deletion runs from deleteCache through an optional
 * DeleteCacheDialog to removeCachedTrack, which clears VkDB, the alltracks table and, in offline
 * lists, the row itself.
 */
package io.landaria.player.vk.helpers

import android.view.Menu
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.DownloadData
import io.landaria.player.Dialogs.DeleteCacheDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Services.DownloadingService
import io.landaria.player.Services.PlayingService
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.mergeBooleanObservable
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.fragments.ToVkPlaylistDialog
import io.landaria.player.vk.fragments.VkSearchResultFragment
import io.landaria.player.vk.plugin.VkAudios
import io.landaria.player.vk.plugin.VkPlugin
import io.landaria.player.vk.plugin.VkState

class VkAudioListController(fragment: BaseFragment, absListAudio: VkAudios, canPlay: Boolean) : SingleActionListController<VkAudios>(fragment, absListAudio, canPlay) {

    override val pluginId: String
        get() = VkPlugin.pluginId

    /**
     * A track with no cached path in VkDB only shows an error. When the file is already gone, the
     * database cleanup still runs without asking. With the "cache_no_ask" preference set, the file
     * is deleted directly, and the cleanup is skipped if deletion fails; otherwise the dialog
     * takes over.
     */
    protected fun deleteCache(position: Int, track: VkAudio) {
        val path = VkDB.instance.getCachedPath(track) ?: run {
            ToastHelper.showResource(R.string.error)
            return
        }

        val file = NeoFile.newInstanceCheckSdcard(path)

        if (file.exists()) {
            if (App.preferences.getBoolean("cache_no_ask", false)) {
                if (file.delete())
                    removeCachedTrack(position, file, track)
                else
                    ToastHelper.showResource(R.string.error)
            } else
                DeleteCacheDialog.newInstance(path, track, position, VkPlugin.pluginId).showIfNotShown(supportFragmentManager, "DeleteCacheDialog")
        } else
            removeCachedTrack(position, file, track)
    }

    /**
     * The alltracks row is left alone while MediaScanner is scanning. The list row is removed only
     * in an offline state and only when actions are allowed, so other lists keep showing the
     * track.
     */
    private fun removeCachedTrack(position: Int, file: NeoFile, track: VkAudio) {
        VkDB.instance.deleteCachedFile(file.absolutePath, track.ownerId, track.audioId)
        if (!MediaScanner.isScanning())
            playlistDB().db.delete("alltracks", "_data = ?", arrayOf(file.absolutePath))

        fragment.mainActivity!!.refreshCacheState()
        if ((audios.state as VkState).isOfflineItem() && isAllowActions)
            removeIfSame(position, track)
    }

    /**
     * For tracks the current user owns, dislike is hidden in state 26, and add-to-playlist is
     * hidden in states 1 and 26 when actions are allowed. Other users' tracks always get
     * add-to-playlist. Like needs a non-empty hash key and appears for foreign tracks or in state
     * 26.
     */
    override fun fillMenu(menu: Menu, position: Int) {
        val item = audios.getItemOrNull(position) ?: return

        val isOwnedByCurrentUser = item.isOwnedByCurrentUser()

        if (isOwnedByCurrentUser) {
            if (audios.state.itemId != 26)
                menu.add(0, R.id.itemDislike, 10, R.string.dislike).apply {
                    setIcon(ResourceUtils.resolveDrawable(R.attr.deleteIcon, fragment.context!!))
                }

            if (!isAllowActions || audios.state.itemId != 1 && audios.state.itemId != 26)
                menu.add(0, R.id.itemToPlaylist, 10, R.string.add_to_playlist).apply {
                    setIcon(ResourceUtils.resolveDrawable(R.attr.addButtonIcon, fragment.context!!))
                }
        } else
            menu.add(0, R.id.itemToPlaylist, 10, R.string.add_to_playlist).apply {
                setIcon(ResourceUtils.resolveDrawable(R.attr.addButtonIcon, fragment.context!!))
            }

        if (!isOwnedByCurrentUser || audios.state.itemId == 26) {
            if (!item.getHashKey().isNullOrEmpty())
                menu.add(0, R.id.itemLike, 10, R.string.like).apply {
                    setIcon(ResourceUtils.resolveDrawable(R.attr.downloadIcon, fragment.context!!))
                }
        }

        // Exactly one of delete-cache or cache is offered, depending on whether VkDB reports the
        // track as available offline.
        if (VkDB.instance.isAvailableOffline(item))
            menu.add(0, R.id.itemDeleteCache, 10, R.string.delete_cache).apply {
                setIcon(ResourceUtils.resolveDrawable(R.attr.saveToCacheIcon, fragment.context!!))
            }
        else
            menu.add(0, R.id.itemDownload, 10, R.string.cache).apply {
                setIcon(ResourceUtils.resolveDrawable(R.attr.downloadToCacheIcon, fragment.context!!))
            }

        if (audios.state.itemId == 1 || audios.state.itemId == 26) {
            if (!(audios.state as VkState).readOnly)
                menu.add(0, R.id.itemDeleteTrack, 10, R.string.delete_track).apply {
                    setIcon(ResourceUtils.resolveDrawable(R.attr.addToPlaylistOrderIcon, fragment.context!!))
                }
        }

        if (canShowArtist(item))
            menu.add(0, R.id.itemGotoArtist, 4, R.string.gotoArtist).apply {
                setIcon(ResourceUtils.resolveDrawable(R.attr.toArtistIcon, fragment.context!!))
            }

        // R.id.download stays only when the track is owned with a URL hash or saveToCache(false)
        // returns true.
        if (!(item.isOwnedByCurrentUser() && item.hasUrlHash()) && !item.saveToCache(false))
            menu.removeItem(R.id.download)

        super.fillMenu(menu, position)
    }

    override fun handleMenuItem(itemId: Int, position: Int): Boolean {
        // With no item at the position, every id goes to the superclass unchanged.
        val item = audios.getItemOrNull(position) ?: return super.handleMenuItem(itemId, position)

        when (itemId) {
            R.id.itemDeleteCache -> deleteCache(position, item)
            R.id.itemDeleteTrack -> {
                MultipleActionVkController.addSelectedToPlaylist((audios.state as VkState).secondId, audios, singleSelection(position)).startVkDeleteAction(audios, singleSelection(position), fragment)
            }
            R.id.itemDislike -> {
                // In states 1 and 26 the removal from VK is merged with addSelectedToPlaylist on
                // the state's secondId into one boolean observable. In other states only the
                // removal runs.
                val observable = if (audios.state.itemId != 1 && audios.state.itemId != 26) {
                    MultipleActionVkController.removeSelectedFromVk(audios, singleSelection(position))
                } else {
                    listOf(MultipleActionVkController.removeSelectedFromVk(audios, singleSelection(position)), MultipleActionVkController.addSelectedToPlaylist((audios.state as VkState).secondId, audios, singleSelection(position))).mergeBooleanObservable()
                }
                observable.startVkDeleteAction(audios, singleSelection(position), fragment)
            }
            R.id.itemDownload -> downloadTrack(item, position)
            R.id.itemGotoArtist -> openArtistTracks(item)
            R.id.download -> return super.handleMenuItem(itemId, position)
            R.id.itemLike -> ActionHelper.addTracksToMyMusic(SingleActionListController.singletonList(item), fragment)
            R.id.itemToPlaylist -> addToPlaylist(item)
            else -> return super.handleMenuItem(itemId, position)
        }
        return true
    }

    /**
     * Returns a mask the size of the list with just one true entry. For size 5 and position 2 it
     * is false, false, true, false, false. A position outside the list throws.
     */
    fun singleSelection(position: Int): BooleanArray {
        val data = BooleanArray(audios.size())
        data[position] = true
        return data
    }

    /**
     * Does nothing when saveToCache(false) returns true. An unplayable track shows its
     * placeholderCover text instead of queuing a download.
     */
    private fun downloadTrack(audio: VkAudio, position: Int) {
        if (audio.saveToCache(false)) return

        if (audio.isUnplayable) {
            ToastHelper.showText(audio.placeholderCover)
            return
        }

        DownloadingService.addDownloads(SingleActionListController.singletonList(ActionHelper.createDownloadData(audios, position, isAllowActions)))
    }

    protected fun addToPlaylist(track: VkAudio) {
        val dialogFragment = ToVkPlaylistDialog.newInstance(SingleActionListController.singletonList(track))
        dialogFragment.showDialog(supportFragmentManager, "ToVkPlaylistDialog")
    }

    fun openArtistTracks(track: VkAudio) {
        // Opens a search result fragment in state 17, filtered by the track's artist2.
        fragment.switchContent(VkSearchResultFragment().setState(VkState(17, filter = track.artist2)), true)
    }

    /**
     * Hidden when artist2 is empty or when the current list is already filtered by that same
     * artist.
     */
    private fun canShowArtist(item: VkAudio): Boolean {
        if (item.artist2.isNullOrEmpty()) return false
        return (fragment as? AbsListFragment<*, *, *>)?.state?.filter != item.artist2
    }

    companion object ActionHelper {
        /**
         * The audio joins the forced url search before DownloadData is built. isCacheHidden is passed as allowMp3, so a
         * hidden cache gets a name without ".mp3". An unmodified playing queue forces actions to be allowed.
         */
        fun createDownloadData(list: VkAudios, position: Int, isAllowActions: Boolean): DownloadData {
            val audio = list.getItem(position)
            SearchVkUrlHelper.searchForceVkUrlHelper.addRecentAudio(audio)
            return DownloadData(audio, VkDownloadPaths.getTrackPath(audio, PlayingService.isCacheHidden), DownloadingService.toPlaybackState(list.state, isAllowActions || PlayingService.currentState.queueModified == 0), PlayingService.isCacheHidden, list.getUrlData(position))
        }

        /**
         * The subscription is bound to the fragment's ON_DESTROY event, so no toast fires after
         * the fragment is destroyed. A false result and any error both end in an error toast.
         */
        fun addTracksToMyMusic(tracks: List<VkAudio>, fragment: BaseFragment) {
            VkApi.addToMyMusic(tracks)
                    .io()
                    .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                    .subscribe({ result ->
                        if (result)
                            ToastHelper.showResource(R.string.added_arg)
                        else
                            ToastHelper.showResource(R.string.error)
                    }, Errors.toastErrorHandler)
        }
    }
}
