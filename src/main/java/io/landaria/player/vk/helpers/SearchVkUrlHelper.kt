/*
 * Resolves a playable VkAudioSource for one VkAudio through a chain of fallbacks.
 * getSourceObservableWithFallback first tries a forced lookup through the shared
 * SearchForceVkUrlHelper. On error, mode and isForce decide the next step. One branch asks for
 * urls by track id, then makes a non-forced helper lookup, then falls back to the remembered
 * result. The other searches the owner's track list near startOffset. The caller's saveCache and
 * readCache callbacks store found urls and report whether a track already has a cached url.
 */
package io.landaria.player.vk.helpers

import android.annotation.SuppressLint
import android.content.res.Resources
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.checkUrl
import io.landaria.player.Utils.printDebug
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.api.model.VkUrlHolder
import io.landaria.player.vk.data.VkAudioSource
import io.landaria.player.vk.plugin.VkAudios
import kotlin.math.max

class SearchVkUrlHelper(
        val vkAudio: VkAudio,
        private val startOffset: Int,
        private val tracks: List<VkAudio>?,
        val mode: Int,
        val isForce: Boolean,
        val saveCache: (vkUrlHolder: VkUrlHolder, lastVkUrl: String) -> Unit,
        val readCache: (VkAudio) -> String?) {

    companion object {
        /**
         * Created lazily once and shared by every instance, so saved url lists outlive a single
         * helper.
         */
        val searchForceVkUrlHelper by lazy { SearchForceVkUrlHelper() }

        // Searches a page of tracks around the expected position and picks the matching one that has a url
        fun searchAroundAudio(
                audio: VkAudio,
                searchMethod: (Int) -> Observable<List<VkAudio>>,
                eq: (VkAudio, Any?) -> Boolean = VkAudio::equals,
                startOffset: Int? = null): Observable<Pair<VkAudio, List<VkAudio>>> {

            // Without startOffset the page starts at 0 and index 0 is checked before a full scan.
            var offset = 0
            var safeIndex = 0

            if (startOffset != null) {
                // The page starts up to 10 tracks before the expected position: startOffset 25
                // gives offset 15 and safeIndex 10, while startOffset 4 gives offset 0 and
                // safeIndex 4.
                offset = max(startOffset - 10, 0)
                safeIndex = startOffset - offset
            }

            return searchMethod(offset)
                    .map { tracks ->
                        val indexedAudio = tracks.getOrNull(safeIndex)
                        // The expected index is tried first, then the first match anywhere in the
                        // page; a match with a null or empty oldUrl counts as not found and errors
                        // the stream.
                        val foundAudio = (if (eq(audio, indexedAudio)) indexedAudio else tracks.firstOrNull { eq(audio, it) })
                                ?.takeIf { !it.oldUrl.isNullOrEmpty() }
                                ?: throw Resources.NotFoundException("Didn't find audio vkAudio = $audio in tracks = $tracks")

                        foundAudio to tracks
                    }
        }
    }

    @SuppressLint("CheckResult")
    internal fun getForceMusicVkSourceObservable(force: Boolean): Observable<VkAudioSource> {
        AppLogger.warn("js: force music vk source observable YEAH YEAH")
        if (force) {
            // The forced lookup gets no track list and no offset.
            return searchForceVkUrlHelper.getUrlData(vkAudio, null, null, true)
        }

        // The predicate is true when readCache returns a url for the track.
        return searchForceVkUrlHelper.getUrlData(vkAudio, tracks, startOffset, false) {
            readCache(it) != null
        }
    }

    internal fun getMusicVkSourceObservable(vkAudio: VkAudio, startOffset: Int?): Observable<VkAudioSource> {
        return searchAroundAudio(
                vkAudio,
                { offset -> VkApi.getTracksFromUser(vkAudio.ownerId, offset) },
                startOffset = startOffset)
                .flatMap(TrackUrlFetcher.instance)
                .map { url ->
                    checkUrl(url)
                    // Everything from "?extra" on is dropped, and the whole url is kept when it is
                    // absent; the source uses the instance's vkAudio, not the parameter.
                    VkAudioSource(url.substringBefore("?extra"), this.vkAudio, true)
                }
    }

    fun getSourceObservableWithFallback(force: Boolean): Observable<VkAudioSource> {
        // The force argument only matters at the last fallback step.
        return getForceMusicVkSourceObservable(true)
                .onErrorResumeNext { t: Throwable ->
                    t.printDebug()
                    // With isForce, or any mode other than 0, 2 and 3, the multi-step chain runs;
                    // otherwise the track list is searched.
                    if (mode != 0 && mode != 2 && mode != 3 || isForce) {
                        // Try the cached url first; an .m3u8 result is kept only as a last resort
                        var cached: VkAudioSource? = null
                        var m3u8Found = false
                        return@onErrorResumeNext buildSourceObservable()
                                .map {
                                    cached = it
                                    // An .m3u8 result is remembered in cached, then turned into an
                                    // error so the next lookup is still tried.
                                    m3u8Found = it.url.contains(".m3u8")

                                    if (m3u8Found) {
                                        throw Resources.NotFoundException("Found .m3u8 file")
                                    }

                                    it
                                }
                                .onErrorResumeNext { t: Throwable ->
                                    t.printDebug()
                                    getForceMusicVkSourceObservable(false).onErrorResumeNext { t: Throwable ->
                                        t.printDebug()
                                        // A remembered result is returned only when force is true,
                                        // because a cached value implies it was an .m3u8.
                                        if (cached == null || (m3u8Found && !force)) {
                                            throw t
                                        }

                                        Observable.just(cached)
                                    }
                                }
                    } else {
                        return@onErrorResumeNext getMusicVkSourceObservable(vkAudio, startOffset)
                    }
                }
    }

    private fun buildSourceObservable(): Observable<VkAudioSource> {
        return if (vkAudio.oldUrl.isNullOrEmpty()) {
            // When funcIds returns null, this throws before any request is made.
            val lastGotUrl = VkAudios.funcIds(vkAudio)
                    ?: throw IllegalArgumentException("Incorrect trackId with cache. So we can't get url")

            VkApi.getTrackUrls(lastGotUrl)
                    .map { response ->
                        val parsedVkAudios = response
                                .filter { it.url != null }

                        var goodUrl: String? = null

                        // The loop does not stop at the match, so every non-.m3u8 url in the
                        // response is saved, while goodUrl keeps the first holder whose ids match.
                        parsedVkAudios.forEach { vkUrlHolder ->
                            if (goodUrl == null) {
                                if (vkAudio.audioId == vkUrlHolder.id
                                        && vkAudio.ownerId == vkUrlHolder.ownerId) {
                                    goodUrl = vkUrlHolder.url
                                }
                            }

                            // Safe to assert because null urls were filtered out above.
                            val vkUrl = vkUrlHolder.url!!
                            if (!vkUrl.contains(".m3u8")) {
                                saveCache(vkUrlHolder, vkUrl)
                            }
                        }

                        AppLogger.warn("hls: got vk url - $goodUrl")

                        checkUrl(goodUrl)

                        // goodUrl stays null when no holder matched the track's ids, and the
                        // assertion then fails the stream.
                        VkAudioSource(goodUrl!!, vkAudio, true)
                    }
        } else {
            // A track that already has an oldUrl is resolved directly, without a lookup by id.
            VkApi.getUrl(vkAudio.oldUrl!!)
                    .map { url ->
                        checkUrl(url)
                        VkAudioSource(url, vkAudio, true)
                    }
        }
    }


    private object TrackUrlFetcher {
        /**
         * Used by flatMap: it saves the whole searched page with the shared helper, then resolves
         * the found track's oldUrl, which searchAroundAudio ensured is non-empty.
         */
        val instance = Function { (audio, tracks): Pair<VkAudio, List<VkAudio>> ->
            searchForceVkUrlHelper.saveTempUrlList(tracks)
            return@Function VkApi.getUrl(audio.oldUrl!!)
        }
    }
}
