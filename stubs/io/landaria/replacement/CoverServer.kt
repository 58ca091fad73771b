/*
 * Replacement for the cover service, a server that can't be had: a small HTTP server on this machine, at the base
 * address BuildConfig.COVERS_BASE_URL (pom property buildconfig.coversBaseUrl), that answers the calls of
 * Apis.CoverApi from a folder of image files it is pointed at. An image named "Artist - Album.jpg" (or
 * "Artist - Album (2).png" ...) is a cover of the group "Artist - Album".
 * - POST cover.search with limit: the groups whose name holds every word of the query (artist field; with track or
 *   album given too, the artist's words and those of the album or of the track), as
 *   {"response": [{"title": group, "cover": [{"source": longer side in px, "img": [urls]}]}]}, at most limit images.
 * - POST cover.search without limit (compress, resize, one_cover_track): the largest image of the first matching
 *   group made as cover.load_img makes it, {"response": url}, or "" when nothing matches.
 * - POST cover.load_img (compress, resize, source, url of one of its images): the image scaled to at most resize px
 *   and written as a JPEG of quality compress; {"response": url of the made image}.
 * - GET img/NAME and made/NAME: the image files.
 */
package io.landaria.replacement

import com.sun.net.httpserver.HttpExchange
import io.landaria.player.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max

class CoverServer(private val folder: File, baseUrl: String = BuildConfig.COVERS_BASE_URL) : ReplacementServer(baseUrl) {
    private val made = Files.createTempDirectory("covers-made").toFile()

    init {
        start()
    }

    override fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix(base.path)
        when {
            exchange.requestMethod == "GET" && name.startsWith("img/") -> sendFile(exchange, File(folder, decode(name.removePrefix("img/"))))
            exchange.requestMethod == "GET" && name.startsWith("made/") -> sendFile(exchange, File(made, name.removePrefix("made/")))
            exchange.requestMethod != "POST" -> reply(exchange, 404, ByteArray(0), "text/plain")
            else -> {
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
                        .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=")) }
                val response: Any = when (name) {
                    "cover.search" -> if (form["limit"] != null) groups(form) else firstCover(form)
                    "cover.load_img" -> make(fileOf(form["url"]!!), form["resize"]!!.toInt(), form["compress"]!!.toInt())
                    else -> return reply(exchange, 404, ByteArray(0), "text/plain")
                }
                reply(exchange, 200, JSONObject().put("response", response).toString().toByteArray(), "application/json")
            }
        }
    }

    private fun groups(form: Map<String, String>): JSONArray {
        var left = form["limit"]!!.toInt()
        val result = JSONArray()
        for ((title, files) in matches(form)) {
            val taken = files.take(left)
            left -= taken.size
            if (taken.isEmpty()) break
            // one source per image size, as the client passes a source's number back with the image it picks
            val sources = JSONArray()
            taken.groupBy { sideOf(it) }.forEach { (side, images) ->
                sources.put(JSONObject().put("source", side).put("img", JSONArray(images.map { urlOf("img/", it.name) })))
            }
            result.put(JSONObject().put("title", title).put("cover", sources))
        }
        return result
    }

    private fun firstCover(form: Map<String, String>): String {
        val file = matches(form).values.firstOrNull()?.maxByOrNull { sideOf(it) } ?: return ""
        return make(file, form["resize"]!!.toInt(), form["compress"]!!.toInt())
    }

    /**
     * Groups (name without a trailing " (n)") of the images matching the form's fields, by name.
     */
    private fun matches(form: Map<String, String>): Map<String, List<File>> {
        val artist = words(form["artist"])
        val others = listOf(words(form["album"]), words(form["track"])).filter { it.isNotEmpty() }
        val images = folder.listFiles { f -> f.isFile && ImageIO.getImageReadersBySuffix(f.extension.lowercase()).hasNext() }
                .orEmpty().sortedBy { it.name }
        return images.filter { f ->
            val name = words(f.nameWithoutExtension)
            name.containsAll(artist) && (others.isEmpty() || others.any { name.containsAll(it) })
        }.groupBy { it.nameWithoutExtension.replace(Regex(" \\(\\d+\\)$"), "") }.toSortedMap()
    }

    private fun make(file: File, resize: Int, quality: Int): String {
        val image = ImageIO.read(file) ?: throw IllegalArgumentException("not an image: ${file.name}")
        val scale = minOf(1.0, resize.toDouble() / max(image.width, image.height))
        val width = max(1, (image.width * scale).toInt())
        val height = max(1, (image.height * scale).toInt())
        val out = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        out.createGraphics().apply { drawImage(image, 0, 0, width, height, null); dispose() }
        val target = File(made, "${file.nameWithoutExtension.hashCode().toUInt()}_${width}_$quality.jpg")
        val writer = ImageIO.getImageWritersByFormatName("jpg").next()
        val param = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality.coerceIn(1, 100) / 100f
        }
        ImageIO.createImageOutputStream(target).use {
            writer.output = it
            writer.write(null, IIOImage(out, null, null), param)
        }
        writer.dispose()
        return urlOf("made/", target.name)
    }

    private fun fileOf(url: String): File {
        val path = URI(url).path.removePrefix(base.path)
        require(path.startsWith("img/")) { "not an image of this server: $url" }
        return File(folder, decode(path.removePrefix("img/")))
    }

    private fun sideOf(file: File) = ImageIO.read(file)?.let { max(it.width, it.height) } ?: 0

    private fun urlOf(dir: String, name: String) = base.resolve(dir + URLEncoder.encode(name, "UTF-8").replace("+", "%20")).toString()

    private fun words(text: String?) = text.orEmpty().lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    private fun sendFile(exchange: HttpExchange, file: File) =
            if (file.isFile) reply(exchange, 200, file.readBytes(), "image/${file.extension.lowercase()}")
            else reply(exchange, 404, ByteArray(0), "text/plain")

    override fun close() {
        super.close()
        made.deleteRecursively()
    }
}
