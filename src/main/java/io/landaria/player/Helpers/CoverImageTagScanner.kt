/*
 * Reads embedded cover images from the tracks a TagSource supplies, caches and records them, and
 * sets each track's cover-read flag. start cancels any running scan, marks the scanner running and
 * calls run either directly or through a Completable; run then reads the remaining tracks one by
 * one on the io scheduler. Actions that must wait for a scan are chained in doAfterScan under the
 * object's monitor and fired by onScanFinished. A per-source preference key stays true until a
 * scan completes.
 */
package io.landaria.player.Helpers

import android.content.ContentValues
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import io.landaria.player.App
import io.landaria.player.Datas.CoverImageData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.helpers.VkDB
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.net.URI

class CoverImageTagScanner(val scanner: TagSource<out AbsAudio>) : Action {
    companion object

    /**
     * While true, runWhenIdle and cancelAndRun queue actions instead of running them.
     */
    @Volatile
    private var running = false

    /**
     * Starts true, so an idle scanner counts as cancelled; the io-thread subscriber checks it
     * before each track.
     */
    @Volatile
    private var cancelled = true

    private var checkMissingCovers = false

    private var disposable: Disposable? = null

    private var doAfterScan: (() -> Unit)? = null

    fun clearCoverFlag(trackPath: String) {
        scanner.setCoverReadFlag(trackPath, null)
    }

    /**
     * Actions deferred during a scan run in the order they came, each once the scanner is idle.
     */
    fun runWhenIdle(action: () -> Unit) {
        val deferred = synchronized(this) {
            // A running scan gets the action appended: the chain runs the previous chain, then
            // calls runWhenIdle again, so the action waits anew if an earlier one started another
            // scan.
            running.also { if (it) doAfterScan = doAfterScan?.let { previous -> { previous(); runWhenIdle(action) } } ?: action }
        }
        if (!deferred) {
            action()
        }
    }

    fun start(
        startNewScan: Boolean,
        fullScan: Boolean,
        checkTracksBeforeScan: Boolean,
        startOnMainThread: Boolean
    ) {
        // A disabled source starts nothing and queues nothing.
        if (!scanner.isEnabled())
            return

        cancelAndRun {
            if (fullScan)
                scanner.resetCoverFlags()
            // A scan is new when requested or when the key was never stored; otherwise a stored
            // false means the last scan completed and there is nothing to read.
            val isNewScan = startNewScan || !App.preferences.contains(scanner.getCoverScanCheckKey())
            if (isNewScan)
                App.preferences.edit().putBoolean(scanner.getCoverScanCheckKey(), true).apply()
            if (!isNewScan && !App.preferences.getBoolean(scanner.getCoverScanCheckKey(), true))
                return@cancelAndRun

            // Set before run is scheduled, so later runWhenIdle calls are deferred.
            running = true
            cancelled = false
            this.checkMissingCovers = checkTracksBeforeScan
            if (startOnMainThread) {
                run()
            } else {
                Completable
                    .fromAction(this)
                    .subscribeOnAndObserveMain()
                    .subscribeLoggingErrors()
            }
        }
    }

    /**
     * Queues like runWhenIdle but also cancels the running scan, so the action comes from
     * onScanFinished.
     */
    fun cancelAndRun(action: () -> Unit) {
        val deferred = synchronized(this) {
            running.also { if (it) doAfterScan = doAfterScan?.let { previous -> { previous(); runWhenIdle(action) } } ?: action }
        }
        if (deferred) {
            cancel()
        } else {
            action()
        }
    }

    /**
     * A stored true key means a scan is still owed even when none is running.
     */
    fun needsScan(): Boolean {
        return running || !cancelled
            || App.preferences.getBoolean(scanner.getCoverScanCheckKey(), false)
    }

    /**
     * Disposing still triggers doFinally, so queued actions fire, but doOnComplete is skipped and
     * the key stays true for a later scan.
     */
    fun cancel() {
        if (!running || cancelled)
            return
        cancelled = true
        disposable?.takeIf { !it.isDisposed }?.dispose()
    }

    override fun run() {
        try {
            if (checkMissingCovers)
                readMissingCovers()
            val remaining = scanner.getAudios(false)
            if (remaining.isNotEmpty()) {
                // Covers are reloaded in the UI after every 20 read tracks and once at the end
                var reloadPos = 20
                // The disposable is kept so that cancel and the subscriber can stop the stream.
                disposable = Observable.fromIterable(remaining)
                    .subscribeOn(Schedulers.io())
                    .doFinally {
                        // Example: 45 tracks give reloads after the 20th and 40th tracks plus this
                        // final one; a cancelled scan skips it.
                        if (reloadPos != 0 && !cancelled)
                            sendReloadBroadcast()
                        onScanFinished()
                    }
                    .doOnComplete {
                        App.preferences.edit()
                            .putBoolean(scanner.getCoverScanCheckKey(), false)
                            .apply()
                    }
                    .subscribe {
                        if (!cancelled) {
                            readCover(it)
                            reloadPos--
                            if (reloadPos == 0) {
                                reloadPos = 20
                                sendReloadBroadcast()
                            }
                        } else {
                            // After a cancel, the remaining items are dropped unread.
                            disposable?.dispose()
                        }
                    }
            } else {
                // With no tracks left, the scan ends at once and the key is cleared.
                onScanFinished()

                App.preferences.edit()
                    .putBoolean(scanner.getCoverScanCheckKey(), false)
                    .apply()
            }
        } catch (ex: Exception) {
            // An exception still ends the scan, so queued actions run; the key is left as it was.
            onScanFinished()
            AppLogger.error(
                "Error during read cover from tag of track",
                ex
            )
        }
    }

    /**
     * A track without a path, or one whose read throws, keeps its flag unchanged.
     */
    private fun readCover(audio: AbsAudio) {
        var imagePath: ImagePathData? = null
        var audioPath: String? = null
        try {
            audio.path?.let { path ->
                audioPath = path
                val imageData = CoverImageData.fromAudioPath(path)
                // With no embedded image hash, nothing is stored and the flag becomes 0.
                imageData.imageHashString?.let { hash ->
                    val artistTrackIdentifier = IdentifierBuilder.identifier(audio, "title_")!!
                    var newIdentifier = IdentifierBuilder.identifier(audio, "album_")
                    var imageDuplicated = false
                    // The cover goes to the album unless the album already has a different one
                    if (newIdentifier != null) {
                        val savedImageData = AppHolder.getInstance().findImageByIdentifier(newIdentifier)
                        val savedHash = savedImageData?.imageHash
                        if (savedHash != null) {
                            imageDuplicated = savedHash == hash
                            if (!imageDuplicated)
                                newIdentifier = artistTrackIdentifier
                        }
                    } else {
                        newIdentifier = artistTrackIdentifier
                    }
                    // An existing title entry has its cache refreshed even when the image goes to
                    // the album.
                    if (AppHolder.getInstance().hasImagePath(artistTrackIdentifier)) {
                        CoverUtils.updateCoverCache(artistTrackIdentifier, force = true)
                    }
                    if (!imageDuplicated) {
                        if (AppHolder.getInstance().hasImagePath(newIdentifier!!)) {
                            CoverUtils.updateCoverCache(newIdentifier!!, force = true)
                        }
                        // A null result is still saved, with an empty path.
                        imagePath = CoverUtils.createCachedImage(
                            CoverUtils.getTagCoverFolder(),
                            imageData.imageData!!,
                            hash,
                            CoverUtils.maxCoverSize
                        )

                        val imageUri = imagePath?.imageCachedPath ?: ""
                        AppHolder.getInstance().saveImage(
                            newIdentifier!!,
                            imageUri,
                            "",
                            false,
                            hash,
                            imagePath?.imageCachedPreviewPath,
                            imagePath?.imageCachedPlaylistPath
                        )
                    }
                }
                // The flag is 1 only when a cached file path came out; duplicates and missing
                // hashes give 0.
                scanner.setCoverReadFlag(
                    path,
                    if (imagePath?.imageCachedPath?.isNotEmpty() == true)
                        1
                    else
                        0
                )
            }
        } catch (ex: Exception) {
            AppLogger.error("Error during read cover from tag, audioPath = $audioPath", ex)
        }
    }

    private fun onScanFinished() {
        // The chain is reset to null under the monitor, then invoked outside it with running
        // already false.
        val action = synchronized(this) {
            running = false
            cancelled = true
            doAfterScan.also { doAfterScan = null }
        }

        action?.invoke()
    }

    private fun sendReloadBroadcast() {
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.reload_image"))
    }

    /**
     * A track whose resolved cover file is missing, or which has no cover at all, gets its flag
     * cleared; an empty cover path counts as present.
     */
    private fun readMissingCovers() {
        for (track in scanner.getAudios(true)) {
            val path = track.path ?: continue
            val coverPath = CoverUtils.getCoverPathOrFallback(
                track.artist2,
                track.artistName,
                track.album,
                null,
                0
            )
            if (coverPath != null && (coverPath.isEmpty() || File(URI.create(coverPath)).exists()))
                continue

            clearCoverFlag(path)
        }
    }

    /**
     * getAudios(true) feeds readMissingCovers and getAudios(false) feeds the scan;
     * setCoverReadFlag writes is_read_cover by track path, with null clearing it.
     */
    interface TagSource<T : AbsAudio> {
        fun getAudios(full: Boolean): List<T>
        fun resetCoverFlags()
        fun setCoverReadFlag(trackPath: String, value: Int?)
        fun getCoverScanCheckKey(): String
        fun isEnabled(): Boolean
    }

    class LocalTagSource : TagSource<LocalAudio> {
        override fun getAudios(full: Boolean) = if (full) {
            playlistDB().allTracks
        } else {
            playlistDB().allPlaylistTracks
        }

        override fun resetCoverFlags() {
            playlistDB().resetCoverFlags()
        }

        /**
         * A null value stores SQL NULL in is_read_cover for the rows whose _data matches.
         */
        override fun setCoverReadFlag(trackPath: String, value: Int?) {
            val cv = ContentValues()
            cv.put("is_read_cover", value)
            playlistDB().db
                .update(
                    "alltracks", cv,
                    "_data = ?", arrayOf(trackPath)
                )
        }

        override fun getCoverScanCheckKey() = "cover_local_tag_need_read"

        override fun isEnabled() = true
    }

    class VkTagSource : TagSource<VkAudio> {
        override fun getAudios(full: Boolean) = if (full) {
            VkDB.instance.getCurrentTracks()
        } else {
            VkDB.instance.getUnreadCovers()
        }

        override fun resetCoverFlags() {
            VkDB.instance.resetReadCovers()
        }

        override fun setCoverReadFlag(trackPath: String, value: Int?) {
            val cv = ContentValues()
            cv.put("is_read_cover", value)
            VkDB.instance.db
                .update(
                    "cached_vk_2", cv,
                    "_data = ?", arrayOf(trackPath)
                )
        }

        override fun getCoverScanCheckKey() = "cover_vk_tag_need_read"

        /**
         * Enabled only while the loaded account is authorized.
         */
        override fun isEnabled() = VkAccount.load().isAuthorized
    }
}
