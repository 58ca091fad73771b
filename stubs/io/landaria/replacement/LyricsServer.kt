/*
 * Replacement for the lyrics search site, which can't be had: a small HTTP server on this machine at
 * BuildConfig.GENIUS_URL (pom property buildconfig.geniusUrl), the page GeniusWebViewController opens, answering
 * searches from a folder of lyrics files it is pointed at ("Artist - Title.txt", UTF-8).
 * - GET the base address: the page. Its script gives the page the client the controller calls,
 *   LandariaGenius.getLyrics(query, callback), which asks search?q=query of this server.
 * - GET search?q=QUERY: the files whose name holds every word of the query, by name, as
 *   {"response": [{"_title": "Artist – Title", "lyrics_data": {"body": {"html": text, lines joined by <br>}}}]},
 *   the form GeniusWebViewController reads.
 */
package io.landaria.replacement

import com.sun.net.httpserver.HttpExchange
import io.landaria.player.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class LyricsServer(private val folder: File, baseUrl: String = BuildConfig.GENIUS_URL) : ReplacementServer(baseUrl) {
    init {
        start()
    }

    override fun handle(exchange: HttpExchange) {
        when (exchange.requestURI.path.removePrefix(base.path)) {
            "" -> reply(exchange, 200, PAGE.toByteArray(), "text/html; charset=utf-8")
            "search" -> {
                val query = exchange.requestURI.rawQuery.orEmpty().split("&").firstOrNull { it.startsWith("q=") }
                        ?.let { decode(it.removePrefix("q=")) }.orEmpty()
                reply(exchange, 200, JSONObject().put("response", search(query)).toString().toByteArray(), "application/json; charset=utf-8")
            }
            else -> reply(exchange, 404, ByteArray(0), "text/plain")
        }
    }

    private fun search(query: String): JSONArray {
        val wanted = words(query)
        val result = JSONArray()
        folder.listFiles { f -> f.isFile && f.extension == "txt" }.orEmpty().sortedBy { it.name }
                .filter { words(it.nameWithoutExtension).containsAll(wanted) }
                .forEach { file ->
                    val html = file.readText().trim().lines().joinToString("<br>") {
                        it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    }
                    result.put(JSONObject()
                            .put("_title", file.nameWithoutExtension.replaceFirst(" - ", " \u2013 "))
                            .put("lyrics_data", JSONObject().put("body", JSONObject().put("html", html))))
                }
        return result
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    companion object {
        private const val PAGE = "<html><head><title>Lyrics</title><script>\n" +
                "var LandariaGenius = { getLyrics: function (query, callback) {\n" +
                "  var request = new XMLHttpRequest();\n" +
                "  request.open('GET', 'search?q=' + encodeURIComponent(query));\n" +
                "  request.onload = function () { callback(JSON.parse(request.responseText)); };\n" +
                "  request.send();\n" +
                "} };\n" +
                "</script></head><body></body></html>"
    }
}
