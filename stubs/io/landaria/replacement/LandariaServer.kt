/*
 * Replacement for the app's own server, which can't be had: a small HTTP server on this machine, at the base address
 * BuildConfig.API_BASE_URL (pom property buildconfig.apiBaseUrl), that answers the calls of Apis.StaticApi from the
 * files of a folder it is pointed at. Start it with main(folder [, base address]) or LandariaServer(folder).
 * - GET staticApi/getLandariaStoreData: {"response": {"entries", "categories", "badges", "banners"}}; the lists are
 *   store/categories.json, badges.json, banners.json (JSON arrays), and one entry per folder store/entries/<id>/
 *   (in order of the folder names): its entry.json with "id" = <id>, "icon" = icon.*, "promo" = promo/<lang>.* (else
 *   the icon), "screenshots" = screenshots/<lang>/<n>.* (size = files of a language, small_url from
 *   screenshots_small/; else none).
 * - GET staticApi/getApkUrls: {"response": {"player": {"build-number", "url"}, "<theme id>": [{"fromVersion",
 *   "build-number", "url_21", "url_19"}, ...]}} from the file names themes/<theme id>-<fromVersion>-b<build>.<ext>
 *   (by fromVersion; the app reads the build from the third '-' part of the address, so ids hold no '-') and
 *   player/<name>-b<build>.apk (the highest build; build 0 without one).
 * - GET staticApi/<name> otherwise: {"response": <staticApi/<name>.json>} (getMonetization, getAnalytics ...).
 * - POST api/checkLicense, api/checkThemeLicense: {"response": false}, always (no licence is ever granted).
 * - GET api/marketingDialogs: {"lang": [...], "items": [...]}, the items from marketing/<id>.json (by id), the
 *   languages those items have content in; POST api/marketingDialogs (dialog_id, lang, method) adds the line
 *   "<dialog_id> <lang> <method>" to marketing/stats.log.
 * - GET files/<path>: the file <path> of the folder (theme files, player APKs, images).
 */
package io.landaria.replacement

import com.sun.net.httpserver.HttpExchange
import io.landaria.player.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class LandariaServer(private val folder: File, baseUrl: String = BuildConfig.API_BASE_URL) : ReplacementServer(baseUrl) {

    init {
        start()
    }

    override fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix(base.path)
        val form = (if (exchange.requestMethod == "POST") exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                else exchange.requestURI.rawQuery.orEmpty()).split("&").filter { it.contains("=") }
                .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }
        val json: Any = when {
            exchange.requestMethod == "GET" && name.startsWith("files/") -> {
                val file = File(folder, decode(name.removePrefix("files/")))
                return if (file.isFile) reply(exchange, 200, file.readBytes(), "application/octet-stream")
                else reply(exchange, 404, ByteArray(0), "text/plain")
            }
            name == "api/checkLicense" || name == "api/checkThemeLicense" -> JSONObject().put("response", false)
            name == "api/marketingDialogs" && exchange.requestMethod == "POST" -> {
                File(folder, "marketing/stats.log").apply { parentFile.mkdirs() }.appendText("${form["dialog_id"]} ${form["lang"]} ${form["method"]}\n")
                JSONObject().put("response", true)
            }
            name == "api/marketingDialogs" -> marketingDialogs()
            name == "staticApi/getLandariaStoreData" -> JSONObject().put("response", storeData())
            name == "staticApi/getApkUrls" -> JSONObject().put("response", apkUrls())
            name.startsWith("staticApi/") && File(folder, "$name.json").isFile ->
                JSONObject().put("response", JSONObject("{\"v\":${File(folder, "$name.json").readText()}}").get("v"))
            else -> return reply(exchange, 404, ByteArray(0), "text/plain")
        }
        reply(exchange, 200, json.toString().toByteArray(), "application/json")
    }

    private fun storeData(): JSONObject {
        val result = JSONObject()
        for (list in listOf("categories", "badges", "banners")) {
            val file = File(folder, "store/$list.json")
            result.put(list, if (file.isFile) JSONArray(file.readText()) else JSONArray())
        }
        val entries = JSONArray()
        for (dir in files("store/entries").filter { it.isDirectory }) {
            val entry = JSONObject(File(dir, "entry.json").readText()).put("id", dir.name)
            val path = "store/entries/${dir.name}"
            dir.listFiles { f -> f.isFile && f.nameWithoutExtension == "icon" }.orEmpty().firstOrNull()?.let {
                entry.put("icon", urlOf("$path/${it.name}"))
            }
            val promos = files("$path/promo")
            if (promos.isNotEmpty()) {
                entry.put("promo", JSONObject().put("url", urlOf("$path/promo/%s.${promos[0].extension}"))
                        .put("langs", JSONArray(promos.map { it.nameWithoutExtension })))
            } else if (!entry.has("promo")) {
                entry.put("promo", JSONObject().put("url", entry.optString("icon")))
            }
            val langs = files("$path/screenshots").filter { it.isDirectory }
            if (langs.isNotEmpty()) {
                val shots = files("$path/screenshots/${langs[0].name}")
                val screenshots = JSONObject().put("url", urlOf("$path/screenshots/%s/%d.${shots.firstOrNull()?.extension}"))
                        .put("langs", JSONArray(langs.map { it.name })).put("size", shots.size)
                files("$path/screenshots_small/${langs[0].name}").firstOrNull()?.let {
                    screenshots.put("small_url", urlOf("$path/screenshots_small/%s/%d.${it.extension}"))
                }
                entry.put("screenshots", screenshots)
            } else if (!entry.has("screenshots")) {
                entry.put("screenshots", JSONObject().put("url", "").put("size", 0))
            }
            entries.put(entry)
        }
        return result.put("entries", entries)
    }

    private fun apkUrls(): JSONObject {
        val result = JSONObject()
        val player = files("player").mapNotNull { f -> build(f)?.let { it to f } }.maxByOrNull { it.first }
        result.put("player", JSONObject().put("build-number", player?.first ?: 0)
                .put("url", player?.let { urlOf("player/${it.second.name}") } ?: ""))
        files("themes").filter { it.nameWithoutExtension.split("-").size == 3 && build(it) != null }
                .groupBy { it.name.substringBefore("-") }
                .forEach { (theme, themeFiles) ->
                    result.put(theme, JSONArray(themeFiles.sortedBy { it.name.split("-")[1].toInt() }.map {
                        val url = urlOf("themes/${it.name}")
                        JSONObject().put("fromVersion", it.name.split("-")[1].toInt()).put("build-number", build(it))
                                .put("url_21", url).put("url_19", url)
                    }))
                }
        return result
    }

    private fun marketingDialogs(): JSONObject {
        val items = files("marketing").filter { it.extension == "json" }.map { f ->
            JSONObject(f.readText()).apply { if (!has("id")) put("id", f.nameWithoutExtension.toInt()) }
        }.sortedBy { it.getInt("id") }
        val langs = LinkedHashSet<String>()
        items.forEach { item -> item.keys().forEach { if (it != "depends" && item.opt(it) is JSONObject) langs.add(it) } }
        return JSONObject().put("lang", JSONArray(langs.toList())).put("items", JSONArray(items))
    }

    /** The build number of a file named <...>-b<build>.<ext>, or null. */
    private fun build(file: File) = file.nameWithoutExtension.substringAfterLast("-").removePrefix("b").toIntOrNull()

    private fun files(path: String) = File(folder, path).listFiles().orEmpty().sortedBy { it.name }

    // Built by hand, as the patterns hold %s and %d
    private fun urlOf(path: String) = base.toString().removeSuffix("/") + "/files/$path"

}

/**
 * Serves the folder args[0] at the address args[1] (BuildConfig.API_BASE_URL without it) until the process ends.
 */
fun main(args: Array<String>) {
    val base = args.getOrElse(1) { BuildConfig.API_BASE_URL }
    LandariaServer(File(args[0]), base)
    println("Serving ${File(args[0]).absolutePath} at $base")
}
