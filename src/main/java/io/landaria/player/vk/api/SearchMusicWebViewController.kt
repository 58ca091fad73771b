/*
 * Fetches a playable MP3 link for a track through a WebView, from one of several rotating source
 * sites. The index of the active source is read from app preferences and written back to them, and
 * both startUrl and isSiteUrl follow it. loadTrackUrl tries the current source first. On each
 * error it moves to the next source and retries, trying each source at most once per call.
 */
package io.landaria.player.vk.api

import android.content.res.Resources
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.landaria.player.App
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.vk.api.model.VkAudio
import org.json.JSONObject

class SearchMusicWebViewController : ImageBlockingWebViewController() {

    override val clientName: String
        get() = "LandariaSearch"

    /**
     * The stored URL strings are kept reversed and turned back here; currentSource picks which one
     * is used.
     */
    override val startUrl: String
        get() = sourceUrls[currentSource].reversed()

    /**
     * Persisted under musicSource; defaults to 0, the first source.
     */
    private var currentSource = App.preferences.getInt("musicSource", 0)

    /**
     * Wraps from the last index back to 0, so with three sources 2 becomes 0. It saves the new
     * index and cancels the current page load, which fails any pending requests.
     */
    private fun advanceSource(): Int {
        currentSource++
        if (currentSource >= sourceUrls.size) {
            currentSource = 0
        }
        val sp = App.preferences
        sp.edit().putInt("musicSource", currentSource).apply()
        cancelLoading()
        return currentSource
    }

    private fun loadUrlOneSource(audio: VkAudio, i: Int): Observable<String> {
        val request = JsRequest("getTracksUrl")
        // The source number is sent 1-based, so index 0 goes out as 1; the duration is sent as
        // text formatted by DeviceUtils.
        request.setParams(
                audio.artist, audio.artistName,
                DeviceUtils.formatSeconds(audio.durationSec),
                i + 1
        )
        // A reply with no response object throws Resources.NotFoundException, and a response
        // without mp3 makes getString throw JSONException; either error reaches the retry in
        // loadTrackUrl.
        return loadRequest(request, { it ->
            (JSONObject(it)
                    .optJSONObject("response")
                    ?.getString("mp3")
                    ?: throw Resources.NotFoundException(audio.placeholderCover))
        })
    }

    fun loadTrackUrl(audio: VkAudio): Observable<String> {
        // first is captured by the flatMap lambda, so when retry resubscribes it already reads
        // false and calls advanceSource.
        var first = true
        // just("") only gives flatMap a place to choose the source again on each subscription.
        val observable = Observable.just("")
                .flatMap {
                    // load new source if previous one has failed
                    val index = if (first) currentSource else advanceSource()
                    val observable = loadUrlOneSource(audio, index)
                            .observeOn(AndroidSchedulers.mainThread())
                    first = false
                    observable
                }
                .retry((sourceUrls.size - 1).toLong())
        return observable
    }

    override fun isSiteUrl(url :String?): Boolean {
        // Only the current source's host is matched as a substring, so pages of the other sources
        // are not treated as the site.
        return url?.contains(sourceHosts[currentSource].reversed()) == true
    }

    companion object {
        private val sourceUrls = arrayOf(
                "ten.vecyaz//:ptth",
                "/ikiw.a14--nx.cisumv//:sptth",
                "ten.ytrap3pm//:ptth"
        )
        private val sourceHosts = arrayOf(
                "ten.vecyaz",
                "ikiw.a14--nx.cisumv",
                "ten.ytrap3pm"
        )
    }
}
