/*
 * Drives a web page in an image-blocking WebView and gets lyrics results by sending a getLyrics
 * request with the query and parsing the reply into a list of LyricsData.
 */
package io.landaria.player.vk.api

import io.reactivex.Observable
import io.landaria.player.BuildConfig
import io.landaria.player.Datas.json.LyricsData

class GeniusWebViewController : ImageBlockingWebViewController() {

    override val clientName: String
        get() = "LandariaGenius"

    override val startUrl: String
        get() = BuildConfig.GENIUS_URL

    /**
     * A URL counts as the site only if it begins with the start URL; a null URL yields false.
     */
    override fun isSiteUrl(url: String?) = url?.startsWith(startUrl) == true

    fun loadLyrics(query: String): Observable<List<LyricsData>> {
        val request = JsRequest("getLyrics")
        request.setParams(query)
        return loadRequest(request, LyricsData.Companion::parseLyricsList)
    }
}
