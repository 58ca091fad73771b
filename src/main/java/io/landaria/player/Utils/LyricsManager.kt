/*
 * Keeps the lyrics of one audio track in several places: the app database reached through
 * AppHolder, the track's own tags or cue sheet, and the VK audio tags for VK tracks. Reads go
 * through loadLyricsFromFile, loadCachedLyrics and loadVkLyrics, which also fill the fields
 * cachedLyrics, pendingQuery and vkLyrics. Later saves compare against these fields and skip
 * writes that would change nothing, so loading before saving affects what gets written. saveLyrics
 * first tries the file and records the text in the database only when that write fails, then
 * pushes it to VK for VK tracks. removeLyrics and reloadLyrics blank the file or cue entry, drop
 * the database rows and, for VK, clear the remote text.
 */
package io.landaria.player.Utils

import io.landaria.player.Datas.LyricsEncData
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.json.LyricsData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.CueManager
import io.landaria.player.Helpers.PlayerDbHelper
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkTagData
import io.landaria.player.vk.helpers.VkDB
import java.io.File

class LyricsManager(private val audio: AbsAudio) {

    /**
     * Database key for this track: artist2 "A" and artistName "B" give "A - B"; a null or empty
     * artist2 gives just "B".
     */
    val identifier by lazy { buildSearchQuery(audio) }
    /**
     * Opened lazily and only for cue tracks; it stays null for other tracks or when no cue file is
     * recorded for the path and track number.
     */
    private val cueManager by lazy {
        if (audio is LocalAudioCue) findCueManager(audio) else null
    }

    /**
     * Starts true so the first isFileAvailable call checks the path; once the path is found usable
     * it stays false and is not checked again.
     */
    private var fileUnavailable = true
    /**
     * Text last read from or written to the file or cue sheet; writeLyricsToFile and updateLyrics
     * compare against it to avoid storing identical text twice.
     */
    private var cachedLyrics: String? = null
    /**
     * Text last recorded in the database for this track; updateLyrics returns early when asked to
     * store the same text again.
     */
    var pendingQuery: String? = null
        private set
    /**
     * Text last read from or written to VK; saveLyricsToVk skips the network call when the new
     * text matches it.
     */
    private var vkLyrics: String? = null

    fun searchLyrics(mainActivity: MainActivity,
                     query: String) = mainActivity.geniusWebView.loadLyrics(query)

    fun hasCachedSearch(query: String) = AppHolder.getInstance().hasSavedLyrics(query)

    /**
     * Looks up a stored search by query. Track rows are returned only when the row's third column
     * holds -1; an empty list also deletes the main row, so the next lookup returns null. Any
     * other value, or no row at all, returns null.
     */
    fun findCachedLyrics(query: String): List<LyricsData>? {
        val db = AppHolder.getInstance().database
        val cursor = db.query(PlayerDbHelper.lyrics_main_table, null,
                "${PlayerDbHelper.image_url_column} = ?",
                arrayOf(query), null, null, null)
        if (cursor.moveToFirst()) {
            val foundLyrics = cursor.getLong(2)
            val trackId = cursor.getLong(0)
            cursor.close()
            if (foundLyrics == -1L) {
                val lyricsTracks = AppHolder.getInstance().getLyricsTracks(trackId)
                if (lyricsTracks.isEmpty()) {
                    AppHolder.getInstance().deleteLyricsMain(query)
                }
                return lyricsTracks
            }
        } else {
            cursor.close()
        }
        cursor.close()
        return null
    }

    /**
     * Old rows for the query are removed first so that results do not pile up under one query.
     */
    fun cacheSearchResults(lyrics: List<LyricsData>, query: String) {
        AppHolder.getInstance().deleteLyricsSecondary(query)
        AppHolder.getInstance().insertLyrics(lyrics, query)
    }

    /**
     * Text equal to cachedLyrics is already in the file, so nothing is stored. Otherwise an
     * existing record gets its text replaced, or a new record is saved from data, or built from
     * the text when data is null.
     */
    fun updateLyrics(data: LyricsData?, query: String?) {
        if (query == null || query.isBlank() || pendingQuery == query) {
            return
        }
        if (cachedLyrics != query) {
            if (AppHolder.getInstance().hasSavedLyrics(identifier)) {
                AppHolder.getInstance().updateLyricsText(identifier, query)
            } else {
                if (data != null) {
                    AppHolder.getInstance().saveLyrics(data, identifier)
                } else {
                    AppHolder.getInstance().saveLyrics(createLyricsData(query), identifier)
                }
            }
            pendingQuery = query
        }
    }

    /**
     * Only positive ids are fetched, so the -2 stored by resetCache yields null. pendingQuery is
     * set even when this is null, which keeps updateLyrics in step with the database.
     */
    fun loadCachedLyrics(): LyricsData? {
        val savedLyricId = AppHolder.getInstance().getSavedLyricId(identifier)
        val lyricsTrack = if (savedLyricId != null && savedLyricId > 0)
            AppHolder.getInstance().getLyricsTrack(savedLyricId) else null
        pendingQuery = lyricsTrack?.lyrics
        return lyricsTrack
    }

    /**
     * cachedLyrics is overwritten even with null or blank text, so later comparisons match what
     * the file holds. Non-blank text is returned with id -2.
     */
    fun loadLyricsFromFile(): LyricsData? {
        val fileLyrics = if (audio is LocalAudioCue) {
            getCueLyrics(audio as LocalAudioCue)
        } else {
            val path = audio.path
            if (path != null && File(path).exists()) {
                LyricsEncData.fromAudioPath(path)?.lyrics
            } else null
        }

        cachedLyrics = fileLyrics
        return if (!fileLyrics.isNullOrBlank()) createLyricsData(fileLyrics, -2) else null
    }

    /**
     * Casts audio to VkAudio, so this only works for VK tracks. Only the first result is used;
     * when it is missing or blank, LyricsData.empty() is emitted and vkLyrics is left as it was.
     * Otherwise its text is remembered, and its artist and title are replaced by this track's
     * names.
     */
    fun loadVkLyrics() =
            VkApi.findLyrics("", audio as VkAudio).map { list ->
                if (list.isEmpty() || list[0].lyrics.isNullOrBlank()) {
                    LyricsData.empty()
                } else {
                    list[0].apply {
                        this@LyricsManager.vkLyrics = lyrics
                        artist = audio.artist2.orEmpty()
                        title = audio.artistName
                    }
                }
            }

    fun isCached() = AppHolder.getInstance().isLyricsNotFound(identifier)
    fun isSearchCached(query: String) = AppHolder.getInstance().isLyricsSkipped(query)

    /**
     * Only the database rows and the pending text are dropped; the file and VK keep their lyrics.
     */
    fun clearLyrics() {
        AppHolder.getInstance().deleteLyricsSecondary(identifier)
        AppHolder.getInstance().deleteLyricsMain(identifier)
        pendingQuery = null
    }

    /**
     * For VK tracks the remote text is cleared with an empty string after the local removal.
     */
    fun reloadLyrics() {
        removeLyrics()
        if (audio is VkAudio) {
            clearVkLyrics()
        }
    }

    /**
     * The file's tags are blanked only when isLyricsNotFound reports true for identifier; cue
     * tracks get an empty entry in the cue sheet instead. The database is cleaned in every case,
     * even when the file cannot be written.
     */
    fun removeLyrics() {
        if (isFileAvailable()) {
            if (audio is LocalAudioCue) {
                saveLyricsToCue(audio as LocalAudioCue)
            } else {
                val path = audio.path
                if (path != null && File(path).exists() &&
                        AppHolder.getInstance().isLyricsNotFound(identifier)) {
                    // On an SD card root the file is copied to a cache file, tagged there and
                    // copied back; the cache file is deleted either way, and a failed copy throws
                    // IllegalStateException.
                    if (NeoFile.findSdCardRoot(path) != null) {
                        val file = NeoFile.newInstanceCheckSdcard(File(path))
                        val cacheFile = NeoFile.getCacheFile(FileUtils.getFileName(path))
                        if (NeoFile.copyFile(file, cacheFile)) {
                            MainActivity.writeTags(cacheFile.absolutePath, "")
                            val copyResult = NeoFile.copyFile(cacheFile, file)
                            cacheFile.delete()
                            if (!copyResult) {
                                throw IllegalStateException("Failed to copy file to Sdcard")
                            }
                        } else {
                            throw IllegalStateException("Failed to copy file from Sdcard")
                        }
                    } else {
                        MainActivity.writeTags(path, "")
                    }
                }
            }
        }

        clearLyrics()
    }

    fun clearVkLyrics() {
        // An empty string differs from a null vkLyrics, so the VK write goes ahead; it is skipped
        // only when vkLyrics is already empty.
        saveLyricsToVk(null, "")
    }

    /**
     * By default the text is taken from data and trimmed; blank text does nothing, so this path
     * never clears lyrics.
     */
    fun saveLyrics(data: LyricsData? = null,
                   lyrics: String? = data?.lyrics?.trim()) {
        if (!lyrics.isNullOrBlank()) {
            saveLyricsLocally(data, lyrics)
            if (audio is VkAudio) {
                saveLyricsToVk(data, lyrics)
            }
        }
    }

    fun saveLyricsLocally(data: LyricsData?, lyrics: String?) {
        if (!lyrics.isNullOrBlank()) {
            // After a successful file write, data gets id -2 unless it already holds -3; when the
            // write fails the text goes to the database through updateLyrics.
            if (writeLyricsToFile(lyrics)) {
                if (data != null && data.id != -3L) {
                    data.id = -2L
                }
            } else {
                updateLyrics(data, lyrics)
            }
        }
    }

    /**
     * Если lyrics = "", то удалятся текст песни с vk
     */
    fun saveLyricsToVk(data: LyricsData? = null,
                       lyrics: String? = data?.lyrics?.trim()) {
        // Equal text means no remote write; when that text is non-null, data is given id -3, as
        // after a successful write.
        if (vkLyrics == lyrics) {
            if (vkLyrics != null && data != null) {
                data.id = -3
            }
            return
        }

        // Every cached copy of the VK audio is updated; when none is cached, this audio is written
        // directly.
        val cachedAudios = if (audio is VkAudio) VkDB.instance.findCachedByAudio(audio) else null
        if (cachedAudios?.isNotEmpty() == true) {
            for (a in cachedAudios) {
                setLyricsToVkAudio(a, lyrics, data)
            }
        } else {
            setLyricsToVkAudio(audio, lyrics, data)
        }
    }

    private fun setLyricsToVkAudio(audio: AbsAudio, lyrics: String?, data: LyricsData?) {
        // Only audio with a URL hash that is owned by the current user is written; any other audio
        // is skipped without notice.
        if (audio is VkAudio && audio.hasUrlHash() && audio.isOwnedByCurrentUser()) {
            // The current tags are read first, and the write goes out with only the lyrics changed.
            VkApi.getAudioTags(audio)
                    .flatMap { tagData: VkTagData ->
                        tagData.lyrics = lyrics
                        VkApi.setAudioTags(audio, tagData)
                    }
                    .subscribe({
                        // Runs asynchronously after the tag write returns. Errors are only logged,
                        // so vkLyrics keeps its old value on failure.
                        VkDB.instance.updateAudio(it)
                        audio.lyricsId = it.lyricsId
                        this@LyricsManager.vkLyrics = lyrics
                        if (!vkLyrics.isNullOrEmpty()) {
                            data?.id = -3
                        }
                    }, {
                        AppLogger.verbose("Error during write vk lyrics: ${it.message}")
                    })
        }
    }

    private fun isFileAvailable(): Boolean {
        if (fileUnavailable) {
            val path = audio.path
            // A null path or a read-only SD card leaves the file unavailable; the check runs again
            // on the next call.
            fileUnavailable = path == null || NeoFile.isReadOnlySdCard(path)

        }
        return !fileUnavailable
    }

    private fun writeLyricsToFile(lyrics: String): Boolean {
        if (!isFileAvailable()) {
            return false
        }

        // Identical text counts as written: only the database copy is reset, and true is returned.
        if (cachedLyrics == lyrics) {
            if (cachedLyrics != null) {
                resetCache()
            }
            return cachedLyrics != null
        }

        // A VK track must first be saved to the local cache; if that fails, false sends the caller
        // to the database instead.
        if ((audio is VkAudio) && !audio.saveToCache(false)) {
            return false
        }

        val path = audio.path
        if (path != null) {
            var result = false
            if (audio is LocalAudioCue) {
                // For cue tracks, only the cue sheet is written; the tags of the shared audio file
                // are left as they are.
                result = writeLyricsToCue(audio as LocalAudioCue, cueManager, lyrics)
            }

            if (audio !is LocalAudioCue && File(path).exists()) {
                if (NeoFile.findSdCardRoot(path) != null) {
                    val file = NeoFile.newInstanceCheckSdcard(File(path))
                    val cacheFile = NeoFile.getCacheFile(FileUtils.getFileName(path))
                    if (NeoFile.copyFile(file, cacheFile)) {
                        result = MainActivity.writeTags(cacheFile.absolutePath, lyrics)
                        val copyResult = NeoFile.copyFile(cacheFile, file)
                        cacheFile.delete()
                        if (!copyResult) {
                            throw IllegalStateException("Failed to copy file to Sdcard")
                        }
                    } else {
                        throw IllegalStateException("Failed to copy file from Sdcard")
                    }
                } else {
                    result = MainActivity.writeTags(path, lyrics)
                }
            }
            // On success the text is remembered and resetCache drops the database copy and stores
            // -2 as the saved id, so loadCachedLyrics returns null afterwards.
            if (result) {
                cachedLyrics = lyrics
                resetCache()
            }
            return result
        }
        return false
    }

    fun resetCache() {
        pendingQuery = null
        AppHolder.getInstance().deleteLyricsSecondary(identifier)
        AppHolder.getInstance().saveSavedLyricId(-2, identifier)
    }

    /**
     * Uses the given manager or opens one; returns true whenever a manager is found, whatever
     * updateLyrics does.
     */
    private fun writeLyricsToCue(cueAudio: LocalAudioCue,
                                 audio: CueManager?, lyrics: String): Boolean {
        val currentManager = audio ?: findCueManager(cueAudio)

        if (currentManager != null) {
            currentManager.updateLyrics(cueAudio.trackNumber, lyrics)
            return true
        }
        return false
    }

    private fun saveLyricsToCue(cueAudio: LocalAudioCue): Boolean {
        return writeLyricsToCue(cueAudio, cueManager, "")
    }

    private fun findCueManager(cueAudio: LocalAudioCue): CueManager? {
        cueAudio.path?.let {
            // The cue file is looked up in the playlist database by audio path and track number.
            val baseFile = playlistDB().getCueFilePath(it, cueAudio.trackNumber)
            if (baseFile != null) {
                return CueManager.open(baseFile)
            }
        }
        return null
    }

    private fun getCueLyrics(cueAudio: LocalAudioCue): String? {
        val manager = cueManager ?: findCueManager(cueAudio)
        return manager?.getLyrics(cueAudio.trackNumber)
    }

    private fun buildSearchQuery(track: AbsAudio): String {
        val artist2 = track.artist2
        val artist = track.artistName

        return if (artist2.isNullOrEmpty()) artist else "$artist2 - $artist"
    }

    /**
     * With the defaults the text is empty and the id is 0.
     */
    fun createLyricsData(lyrics: String = "", trackId: Long = 0L) =
            LyricsData(lyrics, audio.artist2.orEmpty(), audio.artistName, trackId)
}
