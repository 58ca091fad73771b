package io.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.imagepipeline.request.Postprocessor
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Helpers.PlayerDbHelper
import io.landaria.player.MainActivity
import io.landaria.player.vk.api.model.VkAudio
import io.reactivex.Observable
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Covers: loading images into drawee views, the cover rows of the images table (identifier ->
 * cached files), the cover files on disk (full size, preview and playlist copies named by the
 * image hash) and writing covers into the tracks' tags.
 *
 * A cover "type" picks the file: 0 the full image, 1 the preview (list icons), 2 the playlist copy
 * (collages). A missing preview or playlist copy falls back to the full image.
 */
object CoverUtils {
    private const val PREVIEW_SIZE = 200
    private const val PLAYLIST_SIZE = 400
    private val coverNames = listOf("cover", "folder", "front", "albumart", "album")
    private val client by lazy { LandariaApi.parentBuilder.build() }

    /**
     * Longest side, in px, of a cached cover; the same setting the cover server resizes to.
     */
    val maxCoverSize: Int
        get() = App.preferences.getInt("coversize", 600)

    fun loadImage(url: String?, view: SimpleDraweeView, resizeOptions: ResizeOptions?,
                  postprocessor: Postprocessor? = null, listener: ControllerListener<ImageInfo>? = null) {
        // An empty url clears the view to its placeholder.
        val request = if (url.isNullOrEmpty()) null else ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(resizeOptions)
                .setPostprocessor(postprocessor)
                .build()
        view.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.controller)
                .setImageRequest(request)
                .setControllerListener(listener)
                .build()
    }

    /**
     * size is the side of the square the image is decoded to; 0 or less decodes it whole.
     */
    fun loadImage(url: String?, view: SimpleDraweeView, size: Int,
                  postprocessor: Postprocessor? = null, listener: ControllerListener<ImageInfo>? = null) =
            loadImage(url, view, if (size > 0) ResizeOptions.forSquareSize(size) else null, postprocessor, listener)

    fun loadSquareImage(url: String?, view: SimpleDraweeView, size: Int,
                        postprocessor: Postprocessor? = null, listener: ControllerListener<ImageInfo>? = null) =
            loadImage(url, view, size, postprocessor, listener)

    fun loadCover(url: String?, view: SimpleDraweeView, size: Int,
                  postprocessor: Postprocessor? = null, listener: ControllerListener<ImageInfo>? = null) =
            loadImage(url, view, size, postprocessor, listener)

    fun loadCover(url: String?, view: SimpleDraweeView, resizeOptions: ResizeOptions?) = loadImage(url, view, resizeOptions)

    fun toFileUri(path: String?): String? = if (path.isNullOrEmpty()) null else Uri.fromFile(File(path)).toString()

    /**
     * The folder covers are saved to (setting "folderalbumart"); create makes sure it exists,
     * falling back to the Downloads cache folder when it can't be created.
     */
    fun getAlbumArtFolder(create: Boolean): String {
        val folder = App.preferences.getString("folderalbumart", null) ?: FileUtils.getCacheFolder("covers")
        return if (create) FileUtils.ensureCacheFolder(folder, "covers", "folderalbumart") else folder
    }

    /**
     * Covers read from the tracks' own tags.
     */
    fun getTagCoverFolder(): String = File(getAlbumArtFolder(true), "tags").apply { mkdirs() }.path

    fun getCoverPath(artist: String?, title: String?, album: String?, path: String?, type: Int): String? =
            getCoverPathForIdentifiers(IdentifierBuilder.identifiers(artist, title, album), path, type)

    /**
     * Looks the identifiers up and, with no stored cover, takes an image from the track's folder.
     */
    fun getCoverPathForIdentifiers(identifiers: List<String>, path: String?, type: Int): String? =
            resolveFirstCover(identifiers, getCoverArtProvider(path), type)

    fun getCoverPathOrFallback(artist: String?, title: String?, album: String?, provider: (() -> String?)?,
                               type: Int, useOriginalArtistName: Boolean = false): String? =
            resolveFirstCover(IdentifierBuilder.identifiers(artist, title, album, useOriginalArtistName), provider, type)

    fun getTitleCoverPath(audio: AbsAudio): String? =
            resolveFirstCover(listOfNotNull(IdentifierBuilder.identifier(audio)), null, 0)

    fun getAlbumCoverPath(audio: AbsAudio): String? =
            resolveFirstCover(listOfNotNull(IdentifierBuilder.identifier(audio, IdentifierBuilder.ALBUM_TYPE)), null, 0)

    /**
     * The first identifier with a stored cover file wins, as a file uri. A cover the user removed
     * (deleted_image_path) stops the search with null; a file gone from disk is marked missing in
     * its row and skipped. With no stored cover the provider is asked.
     */
    fun resolveFirstCover(identifiers: List<String>, provider: (() -> String?)?, type: Int): String? {
        val db = AppHolder.getInstance()
        for (id in identifiers) {
            val data = db.findImageByIdentifier(id) ?: continue
            val path = sizedPath(data, type)
            if (path == PlayerDbHelper.deleted_image_path) return null
            if (path.isEmpty() || path == PlayerDbHelper.no_media_path || path == PlayerDbHelper.image_path_not_found) continue
            if (File(path).exists()) return toFileUri(path)
            when (type) {
                1 -> db.updatePreviewPath(id, data)
                2 -> db.updatePlaylistPath(id, data)
                else -> db.updateImagePath(id, data)
            }
        }
        return provider?.invoke()
    }

    private fun sizedPath(data: ImagePathData, type: Int): String {
        val sized = when (type) {
            1 -> data.imageCachedPreviewPath
            2 -> data.imageCachedPlaylistPath
            else -> null
        }
        return if (sized.isNullOrEmpty() || sized == PlayerDbHelper.image_path_not_found) data.imageCachedPath else sized
    }

    /**
     * An image lying beside the track: one named like cover/folder/front/album first, else any.
     */
    fun getCoverArtProvider(path: String?): () -> String? = {
        val images = path?.let { File(it).parentFile }?.listFiles { f -> f.isFile && FileUtils.isImageFile(f.name) }
        val image = images?.firstOrNull { it.nameWithoutExtension.lowercase() in coverNames } ?: images?.firstOrNull()
        toFileUri(image?.path)
    }

    /**
     * Drops the cached image of one identifier: its files leave Fresco's caches and the disk (when
     * no other row uses them). Then, with isWiki (an identifier whose own cover would hide the
     * chosen one) or force, the row goes; a non-null path keeps the row for the caller to rewrite;
     * a null path marks the cover as removed by the user, so no fallback shows.
     */
    fun updateCoverCache(id: String, path: String? = null, isWiki: Boolean = false, force: Boolean = false) {
        val db = AppHolder.getInstance()
        val old = db.findImageByIdentifier(id)
        if (old != null && (force || old.imageCachedPath != path)) {
            listOfNotNull(old.imageCachedPath, old.imageCachedPreviewPath, old.imageCachedPlaylistPath)
                    .forEach { Fresco.getImagePipeline().evictFromCache(Uri.fromFile(File(it))) }
            db.deleteImageIfUnused(id, path)
        }
        if (isWiki || force) db.deleteImage(id)
        else if (path == null) db.saveImage(id, PlayerDbHelper.deleted_image_path, null, false)
    }

    /**
     * Visits the identifiers a cover choice applies to. Several audios, or one with wholeAlbum,
     * get their album identifier (one audio is widened to all tracks of its album) and, as "wiki",
     * their own track identifier whose cover would hide the album's. Otherwise each audio's track
     * identifier.
     */
    fun forEachAudioIdentifier(audios: List<AbsAudio>, wholeAlbum: Boolean, groupByArtist: Boolean,
                               block: (id: String, audio: AbsAudio, isWiki: Boolean) -> Unit) {
        val targets = if (wholeAlbum && audios.size == 1) albumTracks(audios[0], groupByArtist) else audios
        for (audio in targets) {
            val titleId = IdentifierBuilder.identifier(audio) ?: continue
            val albumId = IdentifierBuilder.identifier(audio, IdentifierBuilder.ALBUM_TYPE)
            if (albumId != null && (wholeAlbum || audios.size > 1)) {
                block(albumId, audio, false)
                block(titleId, audio, true)
            } else {
                block(titleId, audio, false)
            }
        }
    }

    private fun albumTracks(audio: AbsAudio, groupByArtist: Boolean): List<AbsAudio> {
        val album = audio.album
        return if (audio is LocalAudio && !album.isNullOrEmpty()) LocalAlbum.queryAlbumAudios(album, audio.artist2, groupByArtist)
        else listOf(audio)
    }

    /**
     * Queues the cover (null clears it) for the tags of the audios' files: local tracks through
     * plugin 0's writer, VK tracks through plugin 1's.
     */
    fun applyCoverToAudios(audios: List<AbsAudio>, imagePath: String?) {
        audios.groupBy { if (it is VkAudio) 1 else 0 }.forEach { (plugin, list) ->
            App.coverImageTagManager.tryWriteCoverList(plugin, list.map { it.path }, imagePath)
        }
    }

    fun saveCoverToTag(imagePath: String, audio: AbsAudio, wholeAlbum: Boolean) =
            applyCoverToAudios(if (wholeAlbum) albumTracks(audio, App.preferences.getBoolean("sortAlbums_top_check_add", false))
                               else listOf(audio), imagePath)

    /**
     * Downloads an image into the covers folder, or finds the same image (by hash) cached already.
     * Null when the data is no image.
     */
    @Throws(IOException::class)
    fun downloadCachedImage(url: String): ImagePathData? {
        val data = call(url).use { it.body()!!.bytes() }
        val hash = MainActivity.hashOf(data)
        AppHolder.getInstance().findImageByHash(hash)?.takeIf { File(it.imageCachedPath).exists() }?.let { return it }
        return createCachedImage(getAlbumArtFolder(true), data, hash, maxCoverSize)
    }

    /**
     * Writes the image scaled to maxSize as <hash>.jpg in folder, with its preview and playlist
     * copies. Null when the data can't be decoded or written.
     */
    fun createCachedImage(folder: String, data: ByteArray, hash: String, maxSize: Int): ImagePathData? {
        val bitmap = decodeBitmap(maxSize) { BitmapFactory.decodeByteArray(data, 0, data.size, it) } ?: return null
        val file = File(folder, "$hash.jpg")
        if (!writeJpeg(bitmap, file)) return null
        return ImagePathData(file.path, getPreviewCover(hash, file.path, false), hash, false, getPlaylistCover(hash, file.path, false))
    }

    fun getPreviewCover(hash: String, imagePath: String, replace: Boolean) = createSizedCopy(hash, "preview", imagePath, PREVIEW_SIZE, replace)

    fun getPlaylistCover(hash: String, imagePath: String, replace: Boolean) = createSizedCopy(hash, "playlist", imagePath, PLAYLIST_SIZE, replace)

    /**
     * A copy of the image at imagePath no larger than size, kept in the covers folder; an existing
     * copy is reused unless replace.
     */
    private fun createSizedCopy(hash: String, kind: String, imagePath: String, size: Int, replace: Boolean): String? {
        val file = File(getAlbumArtFolder(true), "${hash}_$kind.jpg")
        if (!replace && file.exists()) return file.path
        val bitmap = decodeBitmap(size) { BitmapFactory.decodeFile(imagePath, it) } ?: return null
        return if (writeJpeg(bitmap, file)) file.path else null
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps the longer side at least
     * maxSize, then scales down to maxSize.
     */
    private fun decodeBitmap(maxSize: Int, decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(options)
        val longSide = max(options.outWidth, options.outHeight)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        options.inSampleSize = 1
        while (longSide / (options.inSampleSize * 2) >= maxSize) options.inSampleSize *= 2
        options.inJustDecodeBounds = false
        val bitmap = decode(options) ?: return null
        return when {
            max(bitmap.width, bitmap.height) <= maxSize -> bitmap
            bitmap.width >= bitmap.height -> scaleBitmap(bitmap, maxSize)
            else -> scaleBitmap(bitmap, bitmap.width * maxSize / bitmap.height)
        }
    }

    /**
     * Keeps the aspect ratio.
     */
    fun scaleBitmap(bitmap: Bitmap, newWidth: Int): Bitmap {
        val newHeight = (bitmap.height * newWidth / bitmap.width.toFloat()).roundToInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, newWidth.coerceAtLeast(1), newHeight, true)
    }

    private fun writeJpeg(bitmap: Bitmap, file: File): Boolean {
        file.parentFile?.mkdirs()
        return FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, App.preferences.getInt("coverquality", 70), it) }
    }

    @Throws(IOException::class)
    private fun call(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code()} for $url")
        }
        return response
    }

    /**
     * Copies the body of url into the stream output gives, closing both.
     */
    @Throws(IOException::class)
    fun download(url: String, output: () -> OutputStream) {
        call(url).use { response -> output().use { response.body()!!.byteStream().copyTo(it) } }
    }

    /**
     * Saves url to file, emitting the percentage done (when the size is known), then completes.
     */
    fun downloadFile(url: String, file: File): Observable<Int> = Observable.create { emitter ->
        call(url).use { response ->
            val body = response.body()!!
            val total = body.contentLength()
            FileOutputStream(file).use { out ->
                val input = body.byteStream()
                val buffer = ByteArray(8192)
                var done = 0L
                while (!emitter.isDisposed) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    out.write(buffer, 0, read)
                    done += read
                    if (total > 0) emitter.onNext((done * 100 / total).toInt())
                }
            }
        }
        emitter.onComplete()
    }
}
