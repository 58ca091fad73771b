/*
 * Writes cover art into the tags of the audio files a WriteSource lists, and reports each result
 * back through that source. The constructor fills pendingCovers from the source's tracks.
 * writeAllPending then walks those entries inside a Completable and writes each one through
 * writeCoverToTag. When the run ends, it removes only the entries that succeeded. The writing and
 * idle flags mark a run and a stop request, and calls made during a run either chain after it or
 * replace its follow-up action and cancel it; onWriteFinished runs that action.
 */
package io.landaria.player.Helpers

import android.content.ContentValues
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.landaria.player.AppSettings
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB
import java.io.File
import java.net.URI

class CoverImageTagWriter(val source: WriteSource<*>) {
    private var writeDisposable: Disposable? = null
    private var pendingAction: (() -> Unit)? = null
    /**
     * A null value means the tag's cover is cleared with an empty image. Iteration follows
     * insertion order, and an entry stays until it is written successfully.
     */
    private val pendingCovers = LinkedHashMap<String, String?>() // path to file -> path to cover

    @Volatile private var writing = false
    /**
     * Stays false during a run; cancelWrite sets it true to stop the loop before its next track.
     * It starts false, so isBusy reports busy until the constructor ends.
     */
    @Volatile private var idle = false

    init {
        source.tracks.forEach { track ->
            val path = track.path
            // An empty cover path queues a clear. A cover or
            // track file that no longer exists is reported as null and not queued.
            val coverPath = CoverUtils.getCoverPathOrFallback(track.artist2, track.artistName, track.album, null, 0)
            if (coverPath.isNullOrEmpty()) {
                pendingCovers[path] = null
            } else {
                // File(URI) accepts only an absolute file: URI, so coverPath must have that form
                // or an IllegalArgumentException leaves the constructor.
                val uriImagePath = URI.create(coverPath)
                if (File(uriImagePath).exists() && File(path).exists())
                    pendingCovers[path] = uriImagePath.path
                else
                    source.setCoverWritten(path, null)
            }
        }
        idle = true
    }

    /**
     * Returns false without touching the file when canWriteTag refuses, and turns any exception
     * into a logged false. SD card tracks are edited through a cache copy: copied out, tagged,
     * copied back, then deleted, and either copy failing counts as failure. The ?: fires only when
     * the queued cover is null, writing an empty byte array.
     */
    private fun writeCoverToTag(trackPath: String): Boolean {
        return try {
            source.canWriteTag(trackPath) && run {
                if (NeoFile.findSdCardRoot(trackPath) != null) {
                    val sdCardFile = NeoFile.newInstanceCheckSdcard(File(trackPath))
                    val tempFile = NeoFile.getCacheFile(FileUtils.getFileName(trackPath))
                    if (!NeoFile.copyFile(sdCardFile, tempFile))
                        throw IllegalStateException("Failed to copy file from Sdcard")
                    val tempPath = tempFile.absolutePath
                    pendingCovers[trackPath]?.let {
                        val coverFile = File(it)
                        if (coverFile.exists()) {
                            MainActivity.writeTagCover(tempPath, coverFile.readBytes())
                        }
                    } ?: MainActivity.writeTagCover(tempPath, ByteArray(0))
                    val writeSuccess = NeoFile.copyFile(tempFile, sdCardFile)
                    tempFile.delete()
                    if (!writeSuccess)
                        throw IllegalStateException("Failed to copy file to Sdcard")
                } else {
                    pendingCovers[trackPath]?.let {
                        val coverFile = File(it)
                        if (coverFile.exists()) {
                            MainActivity.writeTagCover(trackPath, coverFile.readBytes())
                        }
                    } ?: MainActivity.writeTagCover(trackPath, ByteArray(0))
                }
                true
            }
        } catch (ex: Exception) {
            AppLogger.error("Error during writing cover to tag of track, trackPath = $trackPath", ex)
            false
        }
    }

    /**
     * Flags are reset first so the queued action sees no run and does its work directly. The field
     * is cleared before invoking, so an action that starts a new run can queue a fresh follow-up
     * without it being wiped.
     */
    private fun onWriteFinished() {
        writing = false
        idle = true
        val action = pendingAction
        pendingAction = null
        action?.invoke()
    }

    /**
     * If the track can't be written now, it is marked 1, as a failed write is, and stays queued
     * for a later writePendingIfNeeded.
     */
    fun writeCover(trackPath: String, imagePath: String?) {
        replacePendingAction {
            pendingCovers[trackPath] = imagePath
            if (source.canWriteTag(trackPath))
                writeAllPending()
            else
                source.setCoverWritten(trackPath, 1)
        }
    }

    /**
     * No per-track check is made here; tracks refused by canWriteTag fail inside the loop and are
     * marked 1.
     */
    fun writeCovers(trackPathList: List<String>, imagePath: String?) {
        replacePendingAction {
            trackPathList.forEach { path ->
                pendingCovers[path] = imagePath
            }
            writeAllPending()
        }
    }

    fun runWhenIdle(action: () -> Unit) {
        if (writing) {
            // A deferred write stays queued: it runs first and this action waits for it.
            pendingAction = pendingAction?.let { previous -> { previous(); runWhenIdle(action) } } ?: action
        } else {
            action()
        }
    }

    /**
     * During a run, this discards any action chained by runWhenIdle. This action then runs from
     * onWriteFinished once the cancelled loop stops after its current track.
     */
    fun replacePendingAction(action: () -> Unit) {
        if (writing) {
            pendingAction = action
            cancelWrite()
        } else {
            action()
        }
    }

    fun isBusy() = writing || !idle

    fun writeAllPending() {
        if (pendingCovers.keys.isEmpty()) return
        writing = true
        idle = false
        val writtenTracks = mutableListOf<String>()
        val writeCompletable = Completable.fromAction {
            // Iterates a snapshot because entries can be added to the map during the run.
            val tracksCopy = ArrayList(pendingCovers.keys)
            for (trackPath in tracksCopy) {
                // && binds tighter than ||, so the loop stops when cancelled, or when MainActivity
                // is inactive outside debug mode. Untouched entries stay queued.
                if (idle || !AppSettings.debugMode && !MainActivity.isActive()) {
                    break
                }
                val writeSuccess = writeCoverToTag(trackPath)
                source.setCoverWritten(trackPath, if (writeSuccess) 0 else 1)
                if (writeSuccess) {
                    writtenTracks += trackPath
                }
            }
        }
        writeCompletable.subscribeOnAndObserveMain()
            .doFinally {
                // Failed or skipped tracks stay queued, so the next writeAllPending retries them.
                writtenTracks.forEach { pendingCovers.remove(it) }
                onWriteFinished()
            }
            .subscribeLoggingErrors()
    }

    /**
     * Stopping is cooperative: the loop checks idle before each track, so the track being written
     * still finishes.
     */
    fun cancelWrite() {
        if (!writing)
            return
        if (idle)
            return
        idle = true
        writeDisposable?.takeUnless { it.isDisposed }?.dispose()
    }

    fun writePendingIfNeeded() {
        if (pendingCovers.keys.isEmpty()) return
        replacePendingAction {
            writeAllPending()
        }
    }

    interface WriteSource<out T: AbsAudio> {
        val tracks: ArrayList<out T>

        fun setCoverWritten(trackPath: String, data: Int?)

        /**
         * Allows writing unless the track is the current audio and is playing, or lies on a
         * read-only SD card; a paused current track is writable.
         */
        fun canWriteTag(trackPath: String): Boolean {
            val currentAudio = PlayingService.currentAudio
            return (currentAudio?.path != trackPath || !PlayingService.isPlaying) &&
                    !NeoFile.isReadOnlySdCard(trackPath)
        }
    }

    class LocalTrackSource: WriteSource<LocalAudio> {
        override val tracks: ArrayList<LocalAudio>
            get() = playlistDB().allTracksToWriteCover

        /**
         * Sets is_write_cover on the alltracks row whose _data equals trackPath, where 0 means
         * written, 1 failed, and null no usable cover.
         */
        override fun setCoverWritten(trackPath: String, data: Int?) {
            val cv = ContentValues()
            cv.put("is_write_cover", data)
            playlistDB().db.update(
                "alltracks", cv,
                "_data = ?", arrayOf(trackPath))
        }
    }

    class VkTrackSource: WriteSource<VkAudio> {
        override val tracks: ArrayList<VkAudio>
            get() = VkDB.instance.getWriteCovers()

        override fun setCoverWritten(trackPath: String, data: Int?) {
            val cv = ContentValues()
            cv.put("is_write_cover", data)
            VkDB.instance.db.update("cached_vk_2", cv,
                "_data = ?", arrayOf(trackPath))
        }
    }
}
