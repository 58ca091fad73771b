/*
 * Fetches a track's cover image as a Callable and records the outcome. It asks CoverApi2 for a URL
 * and downloads the image through CoverUtils. It stores the paths with AppHolder.saveImage under
 * the track's first identifier and may write the cover into the file's tags. A miss is stored with
 * no-media paths and then reported as an IOException. A companion set of in-progress keys is
 * shared by all instances. canLoadCover checks it before a task is created, limiting work to three
 * distinct keys at once.
 */
package io.landaria.player.Tasks

import android.text.TextUtils
import io.landaria.player.App
import io.landaria.player.Apis.CoverApi2
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Helpers.PlayerDbHelper
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.vk.api.model.VkAudio
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Callable

class CoverLoadTask(private val audio: AbsAudio) : Callable<ImagePathData?> {

    /**
     * Derived the same way as in canLoadCover, so both use matching keys.
     */
    private val key = IdentifierBuilder.audioIdentifiers(audio, true).first()

    @Throws(IOException::class)
    private fun fetchCover(): ImagePathData? {
        // blockingFirst blocks the calling thread until the URL arrives, so call() must run off
        // the main thread.
        val link = CoverApi2.getCoverUrl(audio).blockingFirst()
        // A link counts as missing if it is shorter than two characters or has no dot, e.g. "a" or
        // "abc".
        return if (link.isEmpty() || link.length < 2 || !link.contains(".")) {
            // The miss is saved with no-media paths before throwing, so the lack of a cover is
            // recorded.
            AppHolder.getInstance().saveImage(
                key, PlayerDbHelper.no_media_path, PlayerDbHelper.no_media_path, false,
                previewPath = PlayerDbHelper.no_media_path,
                playlistPath = PlayerDbHelper.no_media_path
            )
            throw IOException("can't find cover for this track $key")
        } else {
            val image = CoverUtils.downloadCachedImage(link)
            // If the download yields null, the link is still saved with an empty cached path and
            // null extras.
            AppHolder.getInstance().saveImage(
                key,
                image?.imageCachedPath ?: "",
                link,
                false,
                image?.imageHash,
                image?.imageCachedPreviewPath,
                image?.imageCachedPlaylistPath
            )
            val path = image?.imageCachedPath
            // The cover is written into the file's tags only when a cached path exists, and only
            // for local audio or a VK track saved to the cache.
            if (path != null && path.isNotEmpty() &&
                (audio is LocalAudio || audio is VkAudio && audio.saveToCache(false))
            ) {
                // The last argument is true only when the track has a non-empty album.
                CoverUtils.saveCoverToTag(path, audio, !audio.album.isNullOrEmpty())
            }
            image
        }
    }

    @Throws(IOException::class)
    override fun call(): ImagePathData? {
        inProgressKeys.add(key)
        // The finally block removes the key even when fetchCover throws, so a failed track doesn't
        // block later attempts.
        try {
            return fetchCover()
        } finally {
            inProgressKeys.remove(key)
        }
    }

    companion object {
        /**
         * Synchronized because tasks add and remove keys from different threads.
         */
        private val inProgressKeys = Collections.synchronizedSet(HashSet<String>())
        private const val maxConcurrent = 3

        fun canLoadCover(absAudio: AbsAudio): Boolean {
            // No new cover loads start while the tag manager has pending work.
            if (App.coverImageTagManager.hasPendingWork()) return false
            val key = IdentifierBuilder.audioIdentifiers(absAudio, true).first()
            // Refuses when three keys are already in flight, when the key is empty, or when the
            // same track is already loading.
            return inProgressKeys.size < maxConcurrent &&
                    !TextUtils.isEmpty(key) &&
                    !inProgressKeys.contains(key)
        }
    }
}
