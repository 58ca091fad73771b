/*
 * Builds file paths for cached and downloaded VK tracks. Folders come from preferences, or from
 * the VK cache folder when unset, and are created on request. File names are either an
 * owner-and-duration id or a sanitized "artist - title" name ending in ".mp3".
 */
package io.landaria.player.vk.helpers

import io.landaria.player.App
import io.landaria.player.Utils.FileUtils
import io.landaria.player.vk.api.model.VkAudio
import java.io.File

object VkDownloadPaths {
    fun getTrackPath(track: VkAudio, allowMp3: Boolean): String {
        val tracksFolder = getTracksFolder(true)
        val fileName = getTrackFileName(track, allowMp3)
        return FileUtils.combinePath(tracksFolder, fileName)
    }

    /**
     * With allowMp3 the name is "ownerId_durationMs" with no extension. Otherwise, artist2 "AB"
     * and artistName "Cd" give "AB - Cd", which is only 7 characters, so it falls back to the id
     * form with ".mp3" added.
     */
    fun getTrackFileName(track: VkAudio, allowMp3: Boolean): String {
        if (allowMp3) {
            return "${track.ownerId}_${track.durationMs}"
        }
        var potentialResult = sanitizeFileName((track.artist2 ?: "")) + " - " + sanitizeFileName(track.artistName)
        if (potentialResult.length < 10) {
            potentialResult = "${track.ownerId}_${track.durationMs}"
        }
        return "$potentialResult.mp3"
    }

    /**
     * Strips the listed symbols, backslashes and dots, then cuts the result to 60 characters.
     */
    fun sanitizeFileName(s: String): String {
        var result = s
                .replace("[,|#№$!%&()*?<\":>−/;@]".toRegex(), "")
                .replace("\\", "")
                .replace(".", "")
        if (result.length > 60) {
            result = result.substring(0, 60)
        }
        return result
    }

    fun getTracksFolder(isClearCache: Boolean): String {
        return getFolderPath("foldertracks", isClearCache, FileUtils.getCacheFolder("vk"))
    }

    fun getDownloadFolder(isClearCache: Boolean): String {
        return getFolderPath("foldertracks_download", isClearCache, FileUtils.getCacheFolder("vk"))
    }

    /**
     * The folder is created only when isClearCache is true; otherwise the path is returned even if
     * it does not exist.
     */
    private fun getFolderPath(key: String, isClearCache: Boolean, defaultFolder: String): String {
        var r = App.preferences.getString(key, null)
        if (r == null) {
            r = FileUtils.getNonEmptyOrUnknown(defaultFolder)
        }
        if (isClearCache) {
            File(r).mkdirs()
        }
        return r
    }
}
