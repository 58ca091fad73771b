/*
 * Resolves a playable source for one item of a list of VK audios, trying three places in turn: a
 * local file recorded in VkDB, this list's in-memory url cache, and then a network request.
 * Network requests are kept in pendingRequests while they run, shared among subscribers, and
 * removed when they end. SearchVkUrlHelper serves audios marked available when the onlyZSource
 * preference is off. The web view controller serves all other audios, and also takes over when the
 * helper fails while the device is online. Copies made by copy() share one url cache.
 */
package io.landaria.player.vk.plugin

import android.annotation.SuppressLint
import android.content.res.Resources
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.android.schedulers.AndroidSchedulers
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.printDebug
import io.landaria.player.plugin.AudioList
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.api.model.VkUrlHolder
import io.landaria.player.vk.data.VkAudioSource
import io.landaria.player.vk.helpers.SearchVkUrlHelper
import io.landaria.player.vk.helpers.VkAudioListController
import io.landaria.player.vk.helpers.VkDB
import java.io.File
import org.greenrobot.eventbus.EventBus

class VkAudios(state: VkState, list: List<VkAudio>) : AudioList<VkAudio>(state, list), Cloneable {

    /**
     * Maps each audio's url holder to a stream url it resolved to. It is filled by
     * SearchVkUrlHelper's callback and by helper results containing ".mp3", and it is read before
     * a new request is made.
     */
    private var urlCache: MutableMap<VkUrlHolder, String> = mutableMapOf()

    @SuppressLint("CheckResult")
    override fun getUrlData(index: Int, force: Boolean, withFallback: Boolean): ThreadedObservable<UrlData<*>> {
        val audio = items[index]

        val observable = Observable
            .fromCallable {
                val path = VkDB.instance.getCachedPath(audio)
                // A recorded path whose file no longer exists is dropped from VkDB, and an event
                // tells listeners that the set of downloads changed.
                if (!TextUtils.isEmpty(path) && !File(path!!).exists()) {
                    VkDB.instance.deleteCachedFile(path, audio.ownerId, audio.audioId)
                    EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.downloaded"))
                }
                path ?: ""
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { cachePath ->
                if (!force && TextUtils.isEmpty(cachePath)) {
                    val previouslyLoadedUrl = urlCache[audio.getUrlHolder()]
                    if (TextUtils.isEmpty(previouslyLoadedUrl)) {
                        getOrNewRequest(audio, index, withFallback)
                    } else {
                        Observable.just(VkAudioSource(previouslyLoadedUrl!!, audio, true))
                    }
                } else {
                    Observable.just(VkAudioSource(cachePath, audio, false))
                }
            }
        // The map only widens VkAudioSource to UrlData<*> so that it fits the overridden
        // signature.
        return ThreadedObservable(observable.map<UrlData<*>> { it }, true)
    }

    // Requests in progress, keyed by funcIds so the same audio is not requested twice
    private val pendingRequests = mutableMapOf<String, Observable<VkAudioSource>>()

    private fun getOrNewRequest(
        audio: VkAudio,
        index: Int,
        withFallback: Boolean
    ): Observable<VkAudioSource> {
        val key = audio.funcIds() ?: ""

        return pendingRequests[key] ?: let {
            fun fallback() = VkPlugin.searchMusicWebViewController.loadTrackUrl(audio)
                .map { url -> VkAudioSource(url, audio, true) }
                .doOnError {
                    if (it is Resources.NotFoundException) {
                        audio.markUnavailable()
                        AppLogger.warn("hls url: Can't get url for the audio -2 (audios)")
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())

            val onlyZSource =
                App.preferences.getBoolean("onlyZSource", false)

            // This throw runs inside the flatMap mapper in getUrlData, so RxJava delivers it as an
            // error on the returned stream rather than up the call stack.
            val request = if (audio.isUnplayable)
                throw Resources.NotFoundException(audio.placeholderCover)
            else if (audio.availableToPlay == 1 && !onlyZSource) {
                SearchVkUrlHelper(
                    audio,
                    index,
                    items,
                    state.itemId,
                    state.isQueueModified,
                    { urlHolder, url ->
                        urlCache[urlHolder] = url
                    },
                    { audio ->
                        urlCache[audio.getUrlHolder()]
                    }
                )
                    .getSourceObservableWithFallback(withFallback)
                    .map { vkSource ->
                        if (vkSource.url.contains(".mp3")) {
                            urlCache[audio.getUrlHolder()] = vkSource.url
                        }
                        vkSource
                    }
                    .onErrorResumeNext { throwable: Throwable ->
                        throwable.printDebug()
                        // Setting availableToPlay to -1 makes later calls skip the helper branch,
                        // which needs the value 1. Offline, the error is passed on without a
                        // fallback.
                        if (DeviceUtils.isNetworkConnected()) {
                            audio.availableToPlay = -1
                            fallback()
                        } else throw throwable
                    }
                    .doFinally(
                        Action {
                            // doFinally also runs when share() disposes upstream after its last
                            // subscriber leaves, so a cancelled request is not reused.
                            pendingRequests.remove(key)
                        }
                    )
                    .share()
            } else {
                fallback()
                    .doFinally(
                        Action {
                            pendingRequests.remove(key)
                        }
                    )
                    .share()
            }

            // The entry is stored before anyone subscribes, so a repeat call made while this
            // request is running gets the same shared observable.
            pendingRequests[key] = request
            request
        }
    }

    override fun getActionController(fragment: BaseFragment, allowActions: Boolean): SingleActionListController<*> =
        VkAudioListController(fragment, this, allowActions)

    override fun createWith(list: List<VkAudio>): VkAudios =
        VkAudios(
            state as VkState,
            list
        )

    override fun copy() =
        VkAudios(
            state as VkState,
            ArrayList(
                items
            )
        ).apply {
            // The copy gets its own item list but the same map object, so urls resolved by either
            // list are visible to both, and release() on either one clears both.
            urlCache = this@VkAudios.urlCache
        }

    public override fun clone(): VkAudios = super<AudioList>.clone() as VkAudios

    override fun release() {
        // Only the url cache is cleared; requests in pendingRequests are left as they are.
        urlCache.clear()
    }

    /** The stream url this list got for the audio before, or null. */
    fun getCachedUrl(audio: VkAudio): String? = urlCache[audio.getUrlHolder()]

    companion object {
        /**
         * The hash is split on '/' and its third and sixth parts are used, so a hash "a/b/c/d/e/f"
         * gives "${genre}_c_f". If there are fewer than six parts, or either part is empty, the
         * result is null.
         */
        val funcIds: (VkAudio.() -> String?) = {
            val parts = hash?.split('/')
            val id1 = parts?.getOrNull(2)
            val id2 = parts?.getOrNull(5)
            if (!id1.isNullOrEmpty() && !id2.isNullOrEmpty()) "${genre}_${id1}_$id2" else null
        }
    }
}
