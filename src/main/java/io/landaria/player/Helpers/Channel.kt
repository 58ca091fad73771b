/*
 * Wraps one BASS stream handle for a playable item and converts between absolute stream seconds
 * and item-relative time through savedOffset and totalTime. play first calls seek, which sets
 * savedOffset and totalTime, registers end or position syncs in endSyncs so they can be removed
 * later, and estimates bitrate and sample rate; stopInternal then positions the stream and can
 * ramp the volume up. Each fade is a BASS volume slide whose SLIDE sync runs the next step, such
 * as pausing, seeking or freeing. Stopping removes the recorded syncs, frees chan, and queues the
 * release of visChan on a background executor through fadeRunnable.
 */
package io.landaria.player.Helpers

import android.os.Handler
import com.un4seen.bass.BASS
import io.landaria.player.App
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Views.LandariaWave
import io.landaria.player.vk.helpers.RemoteSizeHelper
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * chan and visChan are both channel handles that get freed. Times are whole seconds, and
 * savedOffset marks where this item starts inside the stream.
 */
open class Channel(chan: Int, protected val listener: ChannelListener, visChan: Int, val source: UrlData<*>, private val fileBased: Boolean = false) : Marker {
    /**
     * Set by fadeOutAndPause and cleared by fadeInAndPlay, so a fade-in that starts before the
     * fade-out's slide sync fires stops that sync from pausing playback.
     */
    @Volatile
    private var fadingOut: Boolean = false

    @Volatile
    var isFinished: Boolean = false

    /**
     * Byte length used as the denominator of bufferPercent; 0 means unknown, and bufferPercent
     * then reports 0. seek fills it once through updateFileLength.
     */
    @Volatile
    var fileLength = 0L

    private var slideTarget: Float = 0f

    /**
     * True from the moment slideTo registers its fade-out sync until that sync fires; while it is
     * true, rapid slideTo calls only move slideTarget and do not seek.
     */
    @Volatile
    private var slidePending: Boolean = false

    @Volatile
    var chan: Int = 0
    /**
     * Used for fades, volume changes and data reads; subclasses can override it to point at a
     * handle other than chan.
     */
    open val channelHandle: Int
        get() = chan

    var visChan: Int = 0
    open var savedOffset: Int = 0
    @Volatile
    open var totalTime: Int = 0
    @Volatile
    open var bitrate: Int = 0
    @Volatile
    open var sampleRate: Int = 0

    /**
     * Computed once in init from a file-position query. It picks the flag that seekTo passes to
     * BASS_ChannelSetPosition, and when true it makes updateFileLength store 0.
     */
    val isSeekable: Boolean

    var downloadCallback: BassPlayer.DownloadListener? = null

    /**
     * Absolute stream position, truncated to whole seconds; 12.9 s reads as 12.
     */
    open val currentSeconds: Int
        get() {
            val pos = BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)
            val bytes = BASS.BASS_ChannelBytes2Seconds(chan, pos)
            return bytes.toInt()
        }

    /**
     * Position relative to the item start: with savedOffset 60 and the stream at 75 s this gives
     * 15.
     */
    open val elapsedTime: Int
        get() = currentSeconds - savedOffset

    /**
     * Fraction of the item played, measured in bytes between savedOffset and savedOffset +
     * totalTime. With offset 60, totalTime 120 and the stream at 120 s it gives 0.5. If totalTime
     * is 0 the float division yields NaN or infinity.
     */
    open val progress: Float
        get() {
            val position = BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)
            val startPosition = BASS.BASS_ChannelSeconds2Bytes(chan, savedOffset.toDouble())
            val endPosition = BASS.BASS_ChannelSeconds2Bytes(chan, (savedOffset + totalTime).toDouble())
            return (position - startPosition).toFloat() / (endPosition - startPosition)
        }

    val filePosition: Long
        get() = BASS.BASS_StreamGetFilePosition(chan, 5)

    /**
     * Returns a value on a 0–2000 scale, not 0–100, matching seekToPercent; 3 MB downloaded of 6
     * MB gives 1000.
     */
    open val bufferPercent: Int
        get() {
            if (fileLength <= 0 || isFinished)
                return 0
            val fileDownloadPosition = filePosition
            return (fileDownloadPosition * 2000 / fileLength).toInt()
        }

    /**
     * Maps each registered sync handle to the channel it was set on, so removeAllSyncs can call
     * BASS_ChannelRemoveSync(channel, sync) for each one. The map is created on first use.
     */
    internal val endSyncs: ConcurrentHashMap<Int, Int> by lazy { ConcurrentHashMap<Int, Int>() }

    /**
     * Shared callback for the end and position syncs. When seek registers it on a POS sync, the
     * user value is the END sync handle, and that END sync is removed first, so the listener gets
     * one end notice for the pair.
     */
    val endSyncProc = BASS.SYNCPROC { handle, channel, data, user ->
        if (user != null) {
            BASS.BASS_ChannelRemoveSync(channel, user as Int)
        }
        listener.onChannelEnded(this@Channel)
    }

    val fadeRunnable = Runnable {
        // Zeroing visChan means a second run never frees the same handle again.
        if (this.visChan != 0) {
            BassPlayer.freeHandle(this.visChan)
            this.visChan = 0
        }
    }

    /**
     * The constructor values are copied into mutable fields because stopPlayback and fadeRunnable
     * reset them to 0 after freeing.
     */
    init {
        this.chan = chan
        this.visChan = visChan
        this.isSeekable = BASS.BASS_StreamGetFilePosition(chan, 65536) != -1L
    }

    /**
     * Once set, bufferPercent reports 0.
     */
    fun markFinished() {
        isFinished = true
    }

    /**
     * Removes only the syncs recorded in endSyncs. The fade syncs are not stored there and remove
     * themselves when they fire.
     */
    private fun removeAllSyncs() {
        for ((key, value) in endSyncs) {
            BASS.BASS_ChannelRemoveSync(value, key)
        }
        endSyncs.clear()
    }

    open fun stop() {
        stop(null)
    }

    /**
     * Frees chan at most once by zeroing it, then queues the release of visChan on the background
     * executor. The handler is not used here.
     */
    protected open fun stopPlayback(handler: Handler?) {
        if (chan != 0) {
            BassPlayer.freeHandle(chan)
            chan = 0
        }
        LandariaWave.loadExecutor.execute(fadeRunnable)
    }

    open fun pause() {
        pausePlayback()
    }

    protected open fun pausePlayback() {
        BASS.BASS_ChannelPause(chan)
    }

    open fun resume() {
        startPlayback()
    }

    protected open fun startPlayback() {
        BASS.BASS_ChannelPlay(chan, false)
    }

    /**
     * Sets the volume to 0.05 at once. After 1400 ms a 600 ms slide to full volume starts, so full
     * volume is reached about 2 s after the call.
     */
    open fun fadeIn() {
        BASS.BASS_ChannelSetAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 0.05f)
        App.handler.postDelayed({ BASS.BASS_ChannelSlideAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 1f, 600) }, 1400)
    }

    /**
     * The SLIDE sync is set before the slide starts, so it catches the end of this 450 ms slide to
     * 0. It then pauses, unless fadeInAndPlay has cleared fadingOut in the meantime.
     */
    open fun fadeOutAndPause() {
        fadingOut = true
        BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_SLIDE, 1, BASS.SYNCPROC { handle, channel, data, user ->
            BASS.BASS_ChannelRemoveSync(channel, handle)
            if (fadingOut) {
                pausePlayback()
                fadingOut = false
            }
        }, null)
        BASS.BASS_ChannelSlideAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 0f, fadeOutDuration)
    }

    /**
     * Clears fadingOut before anything else so a pending fade-out sync will not pause. The
     * attached sync only removes itself.
     */
    open fun fadeInAndPlay() {
        fadingOut = false
        startPlayback()
        BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_SLIDE, 2, RemoveSyncProc.instance, null)
        BASS.BASS_ChannelSlideAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 1f, fadeOutDuration)
    }

    /**
     * Returns 0 without calling BASS once the handle has been freed to 0.
     */
    fun readData(buffer: ByteBuffer, length: Int): Int {
        val handle = channelHandle
        return if (handle != 0) BASS.BASS_ChannelGetData(handle, buffer, length) else 0
    }

    /**
     * Stores 0 for seekable streams, so bufferPercent reports 0 for them.
     */
    fun updateFileLength() {
        fileLength = if (isSeekable) 0 else BASS.BASS_StreamGetFilePosition(chan, 2)
    }

    /**
     * seconds is item-relative; adding savedOffset makes it absolute, so 30 with offset 60 seeks
     * to 90 s.
     */
    open fun seekWithOptionalFade(seconds: Int, withFade: Boolean) {
        if (withFade)
            slideTo((seconds + savedOffset).toFloat())
        else
            seekTo(seconds + savedOffset)
    }

    // Fades out, seeks once the slide is done and fades back in; calls that come too fast only move the target.
    private fun slideTo(k: Float) {
        // With fadeInDuration 50 this is 150 ms. lastSlideTime lives in the companion, so this
        // window is shared by every channel.
        val fadeDelay = fadeInDuration * 3

        val current = System.currentTimeMillis()
        if (lastSlideTime + fadeDelay < current) {
            // slideTarget holds the target position in seconds, and the sync reads it when it
            // fires.
            slideTarget = k
            val chan = channelHandle
            slidePending = true
            // Fires when the fade-out ends. It seeks to whatever slideTarget holds at that moment,
            // so later calls during the fade change where it lands, then fades back in over twice
            // fadeInDuration.
            BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_SLIDE, 5, BASS.SYNCPROC { handle, channel, data, user ->
                BASS.BASS_ChannelRemoveSync(chan, handle)
                slidePending = false
                seekTo(slideTarget.toInt())
                BASS.BASS_ChannelSlideAttribute(chan, BASS.BASS_ATTRIB_VOL, 1f, fadeInDuration * 2)
            }, null)
            BASS.BASS_ChannelSlideAttribute(chan, BASS.BASS_ATTRIB_VOL, 0f, fadeInDuration)
            lastSlideTime = current
        } else {
            // Inside the window: if a fade is still running only the target moves, otherwise it
            // seeks at once without fading.
            slideTarget = k
            if (!slidePending)
                seekTo(k.toInt())
        }
    }

    /**
     * Takes absolute stream seconds, not item-relative ones.
     */
    open fun seekTo(seconds: Int) {
        BASS.BASS_ChannelSetPosition(chan, BASS.BASS_ChannelSeconds2Bytes(chan, seconds.toDouble()), if (isSeekable) 536870912 else 0)
    }

    open fun play(crossfadeMs: Int, crossfade: Boolean, offset: Int, end: Int, applyOffset: Boolean, isPlaying: Boolean) {
        // seek gets crossfadeMs as its crossfade, offset as savedOffset and end as the
        // absolute end in seconds. The crossfade flag reaches stopInternal as applyOffset.
        seek(crossfadeMs, offset, end.toDouble(), applyOffset)
        stopInternal(crossfadeMs, isPlaying, crossfade)
    }

    /**
     * Sets totalTime from the end point. An explicit seekTime gives seekTime − offset (end 240
     * with offset 60 gives 180). A seekTime of 0 with offset 0 uses the whole length, and with an
     * offset uses length − offset. bytePosition is the item's end in bytes and anchors the syncs.
     */
    private fun seek(crossfade: Int, savedOffset: Int, seekTime: Double, applyOffset: Boolean) {
        this.savedOffset = savedOffset
        // Despite the name, this is the stream length in bytes.
        val currentPosition = BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE)
        val totalLength = BASS.BASS_ChannelBytes2Seconds(chan, currentPosition).toInt()
        val shouldResetPosition = seekTime == 0.0
        val bytePosition: Long

        when {
            seekTime != 0.0 -> {
                totalTime = seekTime.toInt() - savedOffset
                bytePosition = BASS.BASS_ChannelSeconds2Bytes(chan, seekTime)
            }
            savedOffset == 0 -> {
                totalTime = totalLength
                bytePosition = currentPosition
            }
            else -> {
                totalTime = totalLength - savedOffset
                bytePosition = BASS.BASS_ChannelSeconds2Bytes(chan, totalLength.toDouble())
            }
        }
        // File-based items only get an END sync.
        if (fileBased) {
            val syncEnd = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, endSyncProc, null)
            endSyncs[syncEnd] = chan
        } else if (applyOffset) {
            val syncResetPos = if (shouldResetPosition) 0L else bytePosition
            onPlaybackProgress(bytePosition - BASS.BASS_ChannelSeconds2Bytes(chan, (if (totalTime <= 3) totalTime / 2 else 3).toDouble()), syncResetPos)
        } else {
            // An END sync is always set. A POS sync is added when the item has an explicit end, an
            // offset or a crossfade.
            val syncEnd = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_END, 0, endSyncProc, null)
            endSyncs[syncEnd] = chan
            if (seekTime != 0.0 || savedOffset != 0 || crossfade != 0) {
                // The shift uses whole seconds: crossfade 4000 with totalTime 180 passes 8 < 180
                // and moves the sync 4 s earlier, while crossfade 800 passes but shifts by 0 s.
                val syncPosition = if (crossfade != 0 && crossfade / 500 < totalTime)
                    bytePosition - BASS.BASS_ChannelSeconds2Bytes(chan, (crossfade / 1000).toDouble())
                else
                    bytePosition
                val sync = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_POS, syncPosition, endSyncProc, syncEnd)
                endSyncs[sync] = chan
            }
        }
        // Passes the stream length in seconds and the file size in bytes. The size comes from the
        // local file for file-based items, otherwise from fileLength. Streams of length 0 get
        // bitrate 0.
        if (fileBased) {
            bitrate = RemoteSizeHelper.estimateDuration(totalLength, File(source.url).length())
        } else {
            if (totalLength != 0) {
                if (fileLength == 0L)
                    updateFileLength()
                bitrate = RemoteSizeHelper.estimateDuration(totalLength, fileLength)
            } else {
                bitrate = 0
            }
        }

        // sampleRate holds the sample rate and is read only while still 0.
        if (sampleRate == 0)
            loadSampleRate()
    }

    /**
     * When not yet playing, it moves to the item start and reports channelHandle to the listener.
     * A nonzero crossfade ramps the volume from 0 to 1 over crossfade ms.
     */
    private fun stopInternal(crossfade: Int, isPlaying: Boolean, applyOffset: Boolean) {
        if (!isPlaying) {
            if (savedOffset != 0)
                seekTo(savedOffset)
            listener.onProgress(channelHandle)
        }
        if (crossfade != 0) {
            BASS.BASS_ChannelSetAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 0f)
            BASS.BASS_ChannelSlideAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 1f, crossfade)
        }
    }

    /**
     * Fills the shared BassPlayer.channelInfo structure and copies its freq field.
     */
    fun loadSampleRate() {
        BASS.BASS_ChannelGetInfo(chan, BassPlayer.channelInfo)
        sampleRate = BassPlayer.channelInfo.freq
    }

    /**
     * Called from seek only for items that are not file-based and have applyOffset set; the
     * default does nothing.
     */
    open fun onPlaybackProgress(offsetPosition: Long, startPosition: Long) {}

    /**
     * Syncs are removed first so no end callback fires during the fade-out.
     */
    open fun stopAndFade(crossfade: Int, isPlaying: Boolean, handler: Handler?) {
        removeAllSyncs()
        fadeOutAndStop(crossfade, isPlaying, handler)
    }

    /**
     * When playing with a nonzero crossfade, the volume slides to 0 over crossfade ms and the
     * SLIDE sync frees the handles; otherwise they are freed at once.
     */
    private fun fadeOutAndStop(crossfade: Int, isPlaying: Boolean, handler: Handler?) {
        if (isPlaying && crossfade != 0) {
            BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_SLIDE, 3, BASS.SYNCPROC { handle, channel, data, user ->
                BASS.BASS_ChannelRemoveSync(channel, handle)
                stopPlayback(handler)
            }, null)
            BASS.BASS_ChannelSlideAttribute(channelHandle, BASS.BASS_ATTRIB_VOL, 0f, crossfade)
        } else {
            stopPlayback(handler)
        }
    }

    open fun stop(handler: Handler?) {
        removeAllSyncs()
        stopPlayback(handler)
    }

    fun attachDownload(download: BassPlayer.DownloadListener) {
        this.downloadCallback = download
    }

    /**
     * Stateless one-shot sync callback that removes its own sync, so one shared instance is
     * enough.
     */
    internal class RemoveSyncProc : BASS.SYNCPROC {

        override fun SYNCPROC(handle: Int, channel: Int, data: Int, user: Any?) {
            BASS.BASS_ChannelRemoveSync(channel, handle)
        }

        companion object {
            val instance = RemoveSyncProc()
        }
    }

    /**
     * fineProgress uses the same 0–2000 scale as bufferPercent; 500 with totalTime 200 and offset
     * 60 gives 50 + 60 = 110 s absolute.
     */
    open fun seekToPercent(fineProgress: Int, withFade: Boolean) {
        val position = totalTime * fineProgress / 2000 + savedOffset
        if (withFade)
            slideTo(position.toFloat())
        else
            seekTo(position)
    }

    override fun toString(): String {
        return "Channel{" +
                "chan=" + chan +
                ", savedStartTime=" + savedOffset +
                ", totalTime=" + totalTime +
                "}"
    }

    /**
     * onChannelEnded is called from BASS sync callbacks; onProgress receives a channel handle from
     * stopInternal.
     */
    interface ChannelListener {
        fun onChannelChanged(channelG: ChannelG)
        fun onChannelEnded(channel: Channel)
        fun onProgress(progress: Int)
    }

    /**
     * Shared by every channel: lastSlideTime throttles slideTo, fadeInDuration is public and
     * scales the seek fade timings, and fadeOutDuration sets the length of the pause and resume
     * fades.
     */
    companion object {
        private var lastSlideTime: Long = 0
        var fadeInDuration = 50
        private var fadeOutDuration = 450
    }
}
