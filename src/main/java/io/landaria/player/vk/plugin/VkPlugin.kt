/*
 * Connects VK audio to the player's plugin framework. It supplies the VK screen for the current
 * state, a playback context for a VK track, preference and menu components, cover tag readers and
 * writers, and cache bookkeeping in VkDB. Two web-view controllers live in the companion and are
 * created lazily, so all plugin instances share them. Construction re-saves the account and
 * initialises the VK SDK. When the account is authorized, construction also starts both
 * controllers.
 */
package io.landaria.player.vk.plugin

import io.landaria.player.App
import io.landaria.player.Datas.models.FragmentHolder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.BaseState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.R
import io.landaria.player.Helpers.CoverImageTagScanner
import io.landaria.player.Helpers.CoverImageTagWriter
import io.landaria.player.Services.PlayerCallback
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.plugin.AbsMenuController
import io.landaria.player.plugin.AbsPlugin
import io.landaria.player.plugin.PrefPlugin
import io.landaria.player.vk.api.SearchMusicWebViewController
import io.landaria.player.vk.api.VkMobileWebViewController
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.fragments.TracksVkFragment
import io.landaria.player.vk.fragments.VkNewsTabsFragment
import io.landaria.player.vk.fragments.VkSearchResultFragment
import io.landaria.player.vk.fragments.VkTabsFragment
import io.landaria.player.vk.helpers.VkDB
import com.vk.sdk.VKSdk

class VkPlugin: AbsPlugin<VkState>() {

    companion object {
        /**
         * Also the value getName returns.
         */
        val pluginId = "air.landaria.player.vk"

        /**
         * Created on first access. Being in the companion, it is shared by every VkPlugin
         * instance.
         */
        val searchMusicWebViewController: SearchMusicWebViewController by lazy {
            SearchMusicWebViewController()
        }

        val vkMobileWebViewController: VkMobileWebViewController by lazy {
            VkMobileWebViewController()
        }

        /** The two page bridges a login starts: the music search site and VK's mobile site. */
        val firstClient get() = searchMusicWebViewController
        val secondClient get() = vkMobileWebViewController
    }

    /**
     * Only VkAudio gets a VK context, and only if a cached track has the same durationMs; the
     * first match wins. Example: cached durations [180000, 200000] and an audio of 200000 give
     * index 1. With no match, or for another audio type, the base class decides.
     */
    override fun createAudioContext(absAudio: AbsAudio): PluginContext? {
        if (absAudio is VkAudio) {
            val vkState = VkState(6)
            // The cached list is read again from VkDB on every call.
            val vkAudios = VkAudios(vkState, VkDB.instance.getAudiosByQuery(null))
            // Position of the given audio inside the cached VK list, or -1
            val index = (0 until vkAudios.size()).firstOrNull {
                absAudio.durationMs == vkAudios.getItem(it).durationMs
            } ?: -1

            if (index >= 0)
                return PluginContext(TracksVkFragment().setState(vkState), vkState, vkAudios, index)
        }

        return super.createAudioContext(absAudio)
    }

    override fun createPrefPlugin(prefFragment: PrefFragment): PrefPlugin =
        VkPrefComponent(prefFragment, this)

    override fun createMenuTab(menuFragment: MenuFragment): AbsMenuController =
        VkMenuComponent(menuFragment, this)

    /**
     * Checks run in order: a modified queue wins over a pending search result, which wins over the
     * itemId mapping. Any itemId not listed opens TracksVkFragment.
     */
    override fun createFragmentContext(): FragmentHolder {
        val vkState = state

        val fragment: BaseFragment = when {
            vkState.isQueueModified -> TracksVkFragment()
            vkState.previousFragmentInSearch != null -> VkSearchResultFragment()
            else -> when (vkState.itemId) {
                0,
                14,
                2,
                3,
                7,
                8,
                9,
                11,
                12 -> VkTabsFragment()
                21,
                22,
                23 -> VkNewsTabsFragment()
                else -> TracksVkFragment()
            }
        }

        // The fragment and the holder get the same state object.
        return FragmentHolder(fragment.setState(vkState), vkState)
    }

    override fun getState(): VkState = VkState(App.preferences)

    override fun createScanner() = CoverImageTagScanner(CoverImageTagScanner.VkTagSource())

    override fun onAudioPathChanged(audio: AbsAudio, newPath: String, state: BaseState) {
        // A non-VkAudio makes this cast throw ClassCastException.
        audio as VkAudio
        VkDB.instance.saveCachedTrack(audio, state.itemId, state.getDisplayTitle(), newPath)

        // A null display title is stored as "u", and itemId is widened to Long.
        VkDB.instance.tabVkInfoFileManager.putInfo(audio.ownerId, audio.audioId, state.getDisplayTitle() ?: "u", state.itemId.toLong())
    }

    /**
     * Removal of the cached file is handed entirely to VkDB.
     */
    override fun onPathUpdated(path: String, audioId: Long?, cachedTime: Long) {
        VkDB.instance.deleteCachedFile(path, audioId, cachedTime)
    }

    override fun getName(): String = Companion.pluginId

    override fun getTitleRes(): Int = 1

    /**
     * Reloads the account on each call, so a login or logout shows up without a restart.
     */
    override fun isAvailable(): Boolean = VkAccount.load().isAuthorized

    override fun getService(): PlayerCallback = VkBroadcastPlaybackListener()

    override fun createWriter(): CoverImageTagWriter = CoverImageTagWriter(CoverImageTagWriter.VkTrackSource())

    init {
        // The loaded account is saved back first, so the stored copy is in the current format.
        VkAccount.load().save()
        // initialize() would throw outside Application.onCreate, and a reload makes the plugin later
        VKSdk.customInitialize(App.instance, App.instance.resources.getInteger(R.integer.com_vk_sdk_AppId), null)
        // Start-up only runs for an authorized account whose search controller cannot yet make
        // requests. This avoids starting both again when it is already usable.
        if (VkAccount.load().isAuthorized) {
            if (!searchMusicWebViewController.canMakeRequests) {
                // Errors from initialize() are logged, not thrown. The mobile page starts loading
                // right away, without waiting for that result.
                searchMusicWebViewController.initialize().subscribeLoggingErrors()
                vkMobileWebViewController.startLoading()
            }
        }
    }
}
