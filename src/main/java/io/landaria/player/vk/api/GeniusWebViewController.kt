package io.landaria.player.vk.api

import io.reactivex.Observable
import io.landaria.player.Datas.json.LyricsData

class GeniusWebViewController : ImageBlockingWebViewController() {

    override val clientName: String
        get() = "LandariaGenius"

    override val startUrl: String
        get() = "https://genius.com/static/licensing"

    override fun isSiteUrl(url: String?) = url?.contains("genius.com") == true

    fun loadLyrics(query: String): Observable<List<LyricsData>> {
        val request = JsRequest("getLyrics")
        request.setParams(query)
        return loadRequest(request, LyricsData.Companion::parseLyricsList)
    }
}
