/*
 * Playable URL source for a VK audio. Its description is the path of the cached track file when
 * caching is on. After one specific player error, it can be retried by removing the local file and
 * its database record.
 */
package io.landaria.player.vk.data

import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Helpers.BassPlayer
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.FileUtils
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.helpers.VkDownloadPaths
import io.landaria.player.vk.plugin.VkPrefComponent
import java.io.File

class VkAudioSource(
        url: String,
        audio: VkAudio,
        private val cached: Boolean): UrlData<VkAudio>(url, audio) {

    override fun getDescription(): String? {
        var path: String? = null

        // With caching off, the description is null.
        if (PlayingService.isCachingEnabled()) {
            val folder = FileUtils.ensureCacheFolder(
                    VkDownloadPaths.getTracksFolder(false),
                    FileUtils.bufferedTracks,
                    VkPrefComponent.folderPrefKey
            )

            path = FileUtils.combinePath(folder,
                    VkDownloadPaths.getTrackFileName(audio, PlayingService.cacheFileType()))
        }

        return path
    }

    override val isStreaming: Boolean
        get() = cached

    override fun isRetryable(exception: BassPlayer.BassException): Boolean {
        // For error code 41, url is used as a local file path: the file is deleted, and a retry is
        // allowed only if the database also reports that it deleted the matching cached entry.
        if (exception.errorCode == 41) {
            File(url).delete()
            val audioDeleted = VkDB.instance.deleteCachedFile(url, audio.ownerId, audio.audioId)
            if (audioDeleted) {
                return true
            }
        }

        return false
    }
}
