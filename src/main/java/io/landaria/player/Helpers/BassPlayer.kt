/*
 * Plays local files, tracker modules and network streams through the BASS library, and builds a
 * chain of DSP effects on the playing channel from stored preferences. play and playWithCache stop
 * the current channel unless tmp is set, open a BASS handle (decode-only when a mixer, tempo
 * stream or tmp channel will pull from it), and let createChannel wrap it as a plain Channel, a
 * tempo stream or a mixer-backed ChannelG. Effect handles live in volatile fields, and the setters
 * later change parameters on them or add and remove effects on whatever handle getStreamHandle
 * returns from the channel field. channelListener applies the preference effects when a channel
 * reports onProgress and forwards its other events to the BassPlayerListener. HlsDownloadProc
 * copies downloaded stream bytes into a cache file and, when the download ends, either reports the
 * file as complete or deletes it.
 */
package io.landaria.player.Helpers

import android.content.Intent
import android.media.audiofx.AudioEffect
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX
import com.un4seen.bass.BASSmix
import io.landaria.player.App
import io.landaria.player.Datas.main.DownloadData
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Fragments.equalizer.BassEqualizerFragment
import io.landaria.player.Fragments.equalizer.EqualizerBandsFragment
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.MainActivity
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Arrays
import kotlin.math.ln

class BassPlayer {
    /**
     * Passed to Channel.stopAndFade when stopPlayback is asked to fade; set through
     * setFadeDuration.
     */
    private var fadeDuration: Int = 0
    /**
     * Gates the fade variants of pause, resume and both seek methods; with it off they act at
     * once.
     */
    private var fadeOnPause: Boolean = false
    /**
     * Current channel that every effect setter and remove method targets through getStreamHandle;
     * play and playWithCache return a channel but do not store it here. While it is null,
     * getStreamHandle gives 0.
     */
    @Volatile
    var channel: Channel? = null
    private var listener: BassPlayerListener? = null
    /**
     * Gains handed to the peaking equalizer, one per band, after scaleEqGain; setupEqualizer reads
     * indices 0 to 11, so the stored band list must hold at least twelve values.
     */
    private val bandGains: FloatArray

    @Volatile
    private var volume: Float = .0f
    @Volatile
    private var reducedEq: Boolean = false
    @Volatile
    private var proMode: Boolean = false
    @Volatile
    private var equalizerFx: Int = 0
    @Volatile
    private var reverbFx: Int = 0
    @Volatile
    private var echoFx: Int = 0
    @Volatile
    private var flangerFx: Int = 0
    @Volatile
    private var compressor2Fx: Int = 0
    @Volatile
    private var autowahFx: Int = 0
    @Volatile
    private var dampFx: Int = 0
    @Volatile
    private var volumeFx: Int = 0
    @Volatile
    private var bassFx: Int = 0
    @Volatile
    private var midFx: Int = 0
    @Volatile
    private var trebleFx: Int = 0
    @Volatile
    private var compressorFx: Int = 0

    /**
     * With this set, createChannel builds a mixer channel for every non-temporary, non-module
     * item.
     */
    private var mixEnabled: Boolean = false
    /**
     * Read by every creation path; setTempoEnabled decides its value.
     */
    private var tempoEnabled: Boolean = false

    /**
     * Keeps openAudioSession and closeAudioSession paired, so each broadcast is sent at most once
     * per open or close.
     */
    private var audioSessionOpen: Boolean = false

    /**
     * Carries the BASS error code beside the readable message built by Errors.
     */
    class BassException(message: String, val errorCode: Int) : Exception(message)

    /**
     * Callback interface for channel end, mixer switch, cache completion and errors.
     */
    interface BassPlayerListener {
        fun onReady()

        fun onMixReady(channel: ChannelG)

        fun onDownloadComplete(file: File, destCachePath: String, localAudio: UrlData<*>)

        fun onError(error: String?)
    }

    companion object {
        @JvmField
        val channelInfo = BASS.BASS_CHANNELINFO()
        /**
         * Bandwidth shared by all peaking equalizer bands and the mid filter.
         */
        private var eqBandwidth: Float = 5 / 6f
        /**
         * One parameter object reused for all twelve bands in setupEqualizer.
         */
        private val peakEq = BASS_FX.BASS_BFX_PEAKEQ()

        init {
            eqBandwidth = 5 / 6f
            val testErrorSet = HashSet<Int>()
        }

        /**
         * The default argument reads the last BASS error, so it has to be called right after the
         * failing BASS call. Returning Nothing lets the caller go on as if the handle were valid.
         */
        private fun throwError(urlData: UrlData<*>, error: Int = BASS.BASS_ErrorGetCode()): Nothing {
            AppLogger.warn("audio: onError called error = $error")
            throw BassException(Errors.getErrorMessage(urlData, error), error)
        }


        /**
         * True when every gain lies within ±0.6, and also for an empty array. For example, gains
         * of 0.5, -0.6 and 0 count as quiet, while one band at 0.7 does not, and then the
         * equalizer stays on.
         */
        private fun isQuiet(bandGains: FloatArray): Boolean {
            for (gain in bandGains) {
                if (kotlin.math.abs(gain) > 0.6f) return false
            }
            return true
        }

        /**
         * A handle may come from a stream or from a module load, so stream free is tried first and
         * music free second; false means neither call accepted it.
         */
        fun freeHandle(handle: Int): Boolean {
            var free = BASS.BASS_StreamFree(handle)
            if (!free) {
                free = BASS.BASS_MusicFree(handle)
            }
            return free
        }

        /**
         * Returns the handle unchanged; callers still test for 0 on their own.
         */
        fun checkHandle(handle: Int) = handle
    }

    /**
     * Told when a download moves to another channel (the gapless switch of ChannelG).
     */
    interface DownloadListener {
        fun onChannelChanged(channel: Channel)
    }


    /**
     * reducedEq is read before scaleEqGain runs, so stored gains start reduced when that mode is
     * on, and proMode is read before toVolume. A stored level of 50 gives 50 / 100 + 0.5 = 1.0, so
     * no volume effect is added.
     */
    init {
        reducedEq = App.preferences.getBoolean("btn13", false)
        proMode = App.preferences.getBoolean("btnPro", false)

        val rawGains = BassEqualizerFragment.bandValues.load(App.preferences)
        bandGains = FloatArray(rawGains.size)
        for (i in rawGains.indices) {
            bandGains[i] = scaleEqGain(rawGains[i].toFloat())
        }

        volume = toVolume(App.preferences.getInt("equal12", 50).toFloat())
    }

    //####################################
    //## ####### FX releasing  ###########
    //####################################
    private fun removeDampFx() = BASS.BASS_ChannelRemoveFX(getStreamHandle(), dampFx)

    //####################################
    //## ####### FX setting up  ##########
    //####################################

    private fun restoreEqualizer() {
        // Removes the compressor that reduceEqGains added, then multiplies each live band gain by
        // 3/2, reading it back from the effect. For example, a band that was 6 and got reduced to
        // 4 goes back to 6.
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), compressorFx)
        reducedEq = false

        if (equalizerFx != 0) {
            val eq = BASS_FX.BASS_BFX_PEAKEQ()
            for (i in 0 until BassEqualizerFragment.bandValues.count()) {
                eq.lBand = i
                BASS.BASS_FXGetParameters(equalizerFx, eq)
                bandGains[i] = eq.fGain * 3f / 2f
                eq.fGain = bandGains[i]
                BASS.BASS_FXSetParameters(equalizerFx, eq)
            }
        }
    }

    private fun removeVolumeFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), volumeFx)
    }

    /**
     * True only for a premium user whose theme id equals one of the two listed values or whose
     * skin package matches the listed one. play uses it to decide whether to open a second decode
     * handle.
     */
    private fun isDarkSkin(): Boolean {
        val skinPackage = GooglePlayPurchaseChecker.getSkinPackage()
        val theme = App.preferences.getInt("cur_theme_id_1", 2131296642)
        return (theme == 2131296257
                || theme == 2131296642
                || skinPackage == "io.landaria.player.skin.jblack")
                && MainActivity.isPremium
    }

    /**
     * With tempo enabled, the source is wrapped in a BASS_FX tempo stream created with FREESOURCE,
     * so freeing the tempo stream also frees the source. If that fails, the source is freed here
     * before the error is thrown. Without tempo, the handle is returned as is.
     */
    private fun createTempoStream(handle: Int, urlData: UrlData<*>): Int {
        var result = handle
        if (tempoEnabled) {
            result = BASS_FX.BASS_FX_TempoCreate(handle, BASS_FX.BASS_FX_FREESOURCE)
            checkHandle(result)
            if (result == 0) {
                val error = BASS.BASS_ErrorGetCode()
                freeHandle(handle)
                throwError(urlData, error)
            }
        }
        return result
    }

    /**
     * The mixer path is taken only when mixing is enabled and the item is neither temporary nor a
     * module. Otherwise a temporary stream gets its raw handle even with tempo on, while a module
     * or a normal stream gets a tempo stream only when tempo is enabled.
     */
    private fun createChannel(handle: Int, tmp: Boolean, isModule: Boolean, urlData: UrlData<*>,
                              secondaryChannelHandle: Int): Channel {
        return if (mixEnabled && !tmp && !isModule) {
            createMixChannel(handle, urlData, secondaryChannelHandle)
        } else {
            Channel(
                    if ((tmp && !isModule) || !tempoEnabled)
                        handle
                    else
                        createTempoStream(handle, urlData),
                    channelListener, secondaryChannelHandle, urlData, isModule
            )
        }
    }

    /**
     * Builds a stereo mixer at the source's sample rate and adds the source to it. MIXER_END lets
     * the mixer end once its sources do, and NORAMPIN skips the volume ramp when a source is
     * added. With tempo on, the mixer is made decode-only so the tempo stream on top can pull from
     * it. ChannelG receives the source, the mixer and the handle that is actually played.
     */
    private fun createMixChannel(handle: Int, urlData: UrlData<*>, secondaryChannelHandle: Int): ChannelG {
        BASS.BASS_ChannelGetInfo(handle, channelInfo)
        val freq = channelInfo.freq
        val mixHandle = BASSmix.BASS_Mixer_StreamCreate(freq, 2, if (tempoEnabled) BASS.BASS_STREAM_DECODE or BASSmix.BASS_MIXER_END else BASSmix.BASS_MIXER_END)
        checkHandle(mixHandle)
        if (mixHandle == 0) {
            throwError(urlData, BASS.BASS_ErrorGetCode())
        }
        val result = BASSmix.BASS_Mixer_StreamAddChannel(mixHandle, handle, BASSmix.BASS_MIXER_NORAMPIN)
        AppLogger.warn("gapless: makeMix channel Was added = $result")
        val tempoStream = if (tempoEnabled) {
            try { createTempoStream(mixHandle, urlData) } catch (e: BassException) { freeHandle(handle); throw e }
        } else {
            mixHandle
        }
        return ChannelG(handle, channelListener, mixHandle, tempoStream, freq, secondaryChannelHandle, urlData)
    }

    /**
     * Opens the cache file for writing and truncates it. On an IO failure the listener gets the
     * message and null comes back, so playback goes on without caching.
     */
    private fun openFileChannel(bufferingFile: File?): FileChannel? {
        if (bufferingFile == null) return null

        return try {
            FileOutputStream(bufferingFile, false).channel
        } catch (e: IOException) {
            listener?.onError(e.message)
            AppLogger.logException(e)
            null
        }
    }

    /**
     * Adds a 12-band peaking equalizer with fixed centres from 29 Hz to 16 kHz, taking each gain
     * from bandGains.
     */
    private fun setupEqualizer(handle: Int) {
        equalizerFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_PEAKEQ, 0)

        peakEq.lChannel = BASS_FX.BASS_BFX_CHANALL
        peakEq.lBand = 0
        peakEq.fBandwidth = eqBandwidth
        peakEq.fCenter = 29f
        peakEq.fGain = bandGains[0]
        peakEq.fQ = 0f
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 1
        peakEq.fCenter = 52f
        peakEq.fGain = bandGains[1]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 2
        peakEq.fCenter = 92f
        peakEq.fGain = bandGains[2]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 3
        peakEq.fCenter = 164f
        peakEq.fGain = bandGains[3]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 4
        peakEq.fCenter = 292f
        peakEq.fGain = bandGains[4]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 5
        peakEq.fCenter = 520f
        peakEq.fGain = bandGains[5]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 6
        peakEq.fCenter = 928f
        peakEq.fGain = bandGains[6]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 7
        peakEq.fCenter = 1653f
        peakEq.fGain = bandGains[7]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 8
        peakEq.fCenter = 2946f
        peakEq.fGain = bandGains[8]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 9
        peakEq.fCenter = 5250f
        peakEq.fGain = bandGains[9]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 10
        peakEq.fCenter = 9353f
        peakEq.fGain = bandGains[10]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
        peakEq.lBand = 11
        peakEq.fCenter = 16000f
        peakEq.fGain = bandGains[11]
        BASS.BASS_FXSetParameters(equalizerFx, peakEq)
    }

    private fun setupDamp(handle: Int) {
        // The last argument of BASS_ChannelSetFX is the effect's priority, and it orders the
        // effect in the chain; damp uses 3, the compressor 2, volume and the filters 1, and the
        // equalizer 0.
        dampFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_DAMP, 3)
        val damp = BASS_FX.BASS_BFX_DAMP()
        damp.fTarget = 0.98f
        damp.fQuiet = 0.04f
        damp.fRate = 0.04f
        damp.fDelay = 0.2f
        damp.fGain = 2.0f
        damp.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(dampFx, damp)
    }


    /**
     * Volume is added only when it differs from 1, the compressor only in reduced mode, and the
     * equalizer only when some band is outside ±0.6. Otherwise equalizerFx is set to 0 so later
     * calls treat it as absent.
     */
    private fun setupEffects(handle: Int) {

        if (volume != 1f) {
            setupVolume(handle)
        }
        if (reducedEq) {
            setupCompressor(handle)
        }
        if (isQuiet(bandGains)) {
            equalizerFx = 0
        } else {
            setupEqualizer(handle)
        }
    }

    /**
     * Maps a 0–100 slider to a linear gain of 0.5–1.5. For example, 30 gives 0.8 in either mode,
     * while 80 gives 1.3 normally and 1.3 × 1.5 = 1.95 in pro mode.
     */
    private fun toVolume(volume1: Float): Float {
        return if (proMode) {
            val volume2 = volume1 / 100f + 0.5f
            if (volume2 > 1f) volume2 * 1.5f else volume2
        } else {
            volume1 / 100f + 0.5f
        }
    }

    private fun setupCompressor(handle: Int) {
        compressorFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_COMPRESSOR, 2)

        val compressor = BASS_FX.BASS_BFX_COMPRESSOR()
        compressor.lChannel = BASS_FX.BASS_BFX_CHANALL
        compressor.fThreshold = 0.89f
        compressor.fAttacktime = 20f
        compressor.fReleasetime = 350f
        BASS.BASS_FXSetParameters(compressorFx, compressor)
    }

    /**
     * Reduced mode keeps each band at two thirds of its converted gain, matching reduceEqGains.
     */
    private fun scaleEqGain(rawGain: Float): Float {
        val converted = BassEqualizerFragment.bandValues.convert(rawGain)
        return if (reducedEq) converted * 2f / 3f else converted
    }

    /**
     * Sets the flag, adds the compressor, then scales every live band gain by 2/3; for example, 6
     * becomes 4. If no equalizer is on the channel, only the compressor is added.
     */
    private fun reduceEqGains(handle: Int) {
        reducedEq = true

        setupCompressor(handle)
        if (equalizerFx != 0) {
            val eq = BASS_FX.BASS_BFX_PEAKEQ()
            for (i in 0 until BassEqualizerFragment.bandValues.count()) {
                eq.lBand = i
                BASS.BASS_FXGetParameters(equalizerFx, eq)
                bandGains[i] = eq.fGain * 2f / 3f
                eq.fGain = bandGains[i]
                BASS.BASS_FXSetParameters(equalizerFx, eq)
            }
        }
    }


    /**
     * Changes the level on the existing volume effect instead of adding a new one.
     */
    private fun updateVolume(volume: Float) {
        val volumeParam = BASS_FX.BASS_BFX_VOLUME()
        volumeParam.fVolume = volume
        volumeParam.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(volumeFx, volumeParam)
    }

    private fun setupVolume(handle: Int) {
        volumeFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_VOLUME, 1)

        val volumeParam = BASS_FX.BASS_BFX_VOLUME()
        volumeParam.lChannel = BASS_FX.BASS_BFX_CHANALL
        volumeParam.fVolume = volume
        BASS.BASS_FXSetParameters(volumeFx, volumeParam)
    }

    /**
     * Each effect is added only when its stored level, truncated to an integer, is above 0, so a
     * value such as 0.9 counts as off. The equalizer preference turned off skips all of them,
     * including pan and pitch.
     */
    private fun applyPrefEffects(handle: Int) {
        // With the equalizer setting off, channels play without effects.
        if (!App.preferences.getBoolean("equalizer", true)) return
        setupEffects(handle)

        val sharedPreferences = App.preferences
        val bands = EqualizerBandsFragment.loadBandGains(sharedPreferences)

        if (bands[0].toInt() > 0) setupBass(handle, bands[0])
        if (bands[1].toInt() > 0) setupCompressor2(handle, bands[1])
        if (bands[2].toInt() > 0) setupMidFx(handle, bands[2])
        if (bands[3].toInt() > 0) setupTreble(handle, bands[3])

        // A stored pan of 100 maps to centre: 100 / 100 - 1 = 0.
        setPan(sharedPreferences.getInt("equal15", 100).toFloat(), handle)
        if (sharedPreferences.getBoolean("btn14", false)) {
            setupDamp(handle)
        }

        // 100 is the neutral pitch, which setPitch would map to 0 semitones, so the attribute is
        // left alone.
        val pitch = sharedPreferences.getInt("equal20", 100)
        if (pitch != 100) {
            setPitch(pitch, handle)
        }

        val values = EqualizerFragment.loadValues(sharedPreferences)
        if (values[0].toInt() > 0)
            setupEcho(handle, values[0])
        if (values[1].toInt() > 0)
            setupAutowah(handle, values[1])
        if (values[2].toInt() > 0)
            setupReverb(handle, values[2])

        if (sharedPreferences.getBoolean("btn25", false)) {
            setupFlanger(handle)
        }
    }

    /**
     * Reads the current flanger parameters first, so only the depth changes.
     */
    private fun setFlangerDepth(depth: Int) {
        val param = BASS.BASS_DX8_FLANGER()
        BASS.BASS_FXGetParameters(flangerFx, param)
        param.fDepth = depth.toFloat()
        BASS.BASS_FXSetParameters(flangerFx, param)
    }

    // ##########################################################
    // ################## player base methods ###################
    // ##########################################################
    fun release() {

        // Frees BASS and all its plugins, which ends every handle and effect, and then sends the
        // audio session close broadcast.
        BASS.BASS_Free()
        BASS.BASS_PluginFree(0)
        closeAudioSession()
    }

    /**
     * Decode-only file stream; play uses it as the secondary handle.
     */
    fun createStream(url: String): Int {
        val handle = BASS.BASS_StreamCreateFile(url, 0L, 0L, BASS.BASS_STREAM_DECODE)
        checkHandle(handle)
        return handle
    }

    /**
     * Returns 0 when there is no current channel.
     */
    fun feedBuffer(data: ByteBuffer, length: Int): Int {
        return channel?.readData(data, length) ?: 0
    }

    /**
     * Stops the current playback unless tmp is set, then opens a URL stream. When a cache path is
     * given and its file opens, each downloaded block is also written through HlsDownloadProc.
     */
    fun playWithCache(urlData: UrlData<*>, destCachePath: String?, withFade: Boolean,
                      hlsCacheAllowed: Boolean, tmp: Boolean): Channel {
        if (!tmp) {
            stopPlayback(withFade)
        }

        val bufferingFile = if (destCachePath != null) DownloadData.resolveFile(destCachePath, hlsCacheAllowed) else null
        val fileChannel = openFileChannel(bufferingFile)

        // Caching needs all three values; without them the stream plays with no download callback.
        val downloadProc = if (fileChannel != null && bufferingFile != null && destCachePath != null)
            HlsDownloadProc(bufferingFile, fileChannel, null, destCachePath, urlData, listener)
        else
            null

        AppLogger.warn("hls: file channel = $fileChannel bufferingFile = $bufferingFile destPath = $destCachePath url = ${urlData.url}")
        // The stream is decode-only whenever something else pulls its data: the mixer (for
        // non-temporary items), the tempo stream, or a temporary channel.
        val handle = BASS.BASS_StreamCreateURL(urlData.url, 0,
                if ((mixEnabled && !tmp) || tempoEnabled || tmp)
                    BASS.BASS_STREAM_DECODE
                else
                    0,
                downloadProc, null)

        checkHandle(handle)

        // Cancelling deletes the partial cache file before the error is thrown.
        if (handle == 0) {
            downloadProc?.cancel()
            throwError(urlData, BASS.BASS_ErrorGetCode())
        }

        val channel = try {
            createChannel(handle, tmp, false, urlData, 0)
        } catch (e: BassException) {
            downloadProc?.cancel()
            throw e
        }
        // The file length is set before the download proc is attached, and the links go both ways,
        // so the proc can judge completeness against this channel and the channel can pass a
        // gapless switch on to the proc.
        channel.updateFileLength()
        if (downloadProc != null) {
            downloadProc.attachChannel(channel)
            channel.attachDownload(downloadProc)
        }
        return channel
    }

    /**
     * Stops the current playback unless tmp is set, then loads a module or opens a file stream
     * according to the file type.
     */
    fun play(urlData: UrlData<*>, withFade: Boolean, tmp: Boolean): Channel {
        if (!tmp) {
            stopPlayback(withFade)
        }

        val url = urlData.url
        AppLogger.warn("prepareFile $url, ext = ${FileUtils.getExtension(url)}")

        val darkSkin = isDarkSkin()

        val isModule = FileUtils.isModuleFile(url)
        return if (isModule) {
            // PRESCAN is always set on modules, while DECODE is set only when a tempo stream will
            // wrap the module.
            val handle = BASS.BASS_MusicLoad(url, 0L, 0, (if (tempoEnabled) BASS.BASS_MUSIC_DECODE else 0) or BASS.BASS_MUSIC_PRESCAN, 0)
            checkHandle(handle)

            if (handle == 0) {
                throwError(urlData, BASS.BASS_ErrorGetCode())
            }

            // For the dark skin, a second decode-only copy of the module goes to Channel;
            // otherwise 0 is passed.
            val secondaryChannelHandle = if (darkSkin) {
                val tmpHandle = BASS.BASS_MusicLoad(url, 0L, 0, BASS.BASS_MUSIC_DECODE or BASS.BASS_MUSIC_PRESCAN, 0)
                checkHandle(tmpHandle)
                tmpHandle
            } else {
                0
            }
            createChannel(handle, false, true, urlData, secondaryChannelHandle)
        } else {
            val handle = BASS.BASS_StreamCreateFile(url, 0L, 0L, if ((mixEnabled && !tmp) || tempoEnabled || tmp) BASS.BASS_STREAM_DECODE else 0)
            checkHandle(handle)

            if (handle == 0) {
                throwError(urlData, BASS.BASS_ErrorGetCode())
            }

            val secondaryChannelHandle = if (darkSkin) createStream(url) else 0
            createChannel(handle, tmp, false, urlData, secondaryChannelHandle)
        }
    }

    /**
     * Tempo stays off only when both low-quality flags are true. For example, tempo true with
     * flags true and false enables it, while true with true and true disables it.
     */
    fun setTempoEnabled(tempoEnabled: Boolean, bothLowQuality: Boolean, onwLowQuality: Boolean) {
        this.tempoEnabled = tempoEnabled && (!bothLowQuality || !onwLowQuality)
    }

    /**
     * Forwards channel events: onProgress rebuilds the preference effects on the given handle, and
     * the end and mixer-switch events go to the listener.
     */
    private val channelListener = object : Channel.ChannelListener {
        override fun onProgress(handle: Int) {
            applyPrefEffects(handle)
        }

        override fun onChannelEnded(channel: Channel) {
            listener?.onReady()
        }

        override fun onChannelChanged(channel: ChannelG) {
            listener?.onMixReady(channel)
        }
    }

    //####################################
    //## ####### FX releasing  ###########
    //####################################

    fun removeAutowahFx() {
        // Each remove method acts on the channel that is current now, so an effect that was added
        // to an earlier channel is not reached.
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), autowahFx)
    }

    fun removeCompressor2Fx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), compressor2Fx)
    }

    fun removeEchoFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), echoFx)
    }

    /**
     * Removes the equalizer and the volume effect, then leaves reduced mode; because equalizerFx
     * is 0 by then, restoreEqualizer only removes the compressor.
     */
    fun removeEqualizer() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), equalizerFx)
        equalizerFx = 0
        removeVolumeFx()
        restoreEqualizer()
    }

    fun removeFlangerFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), flangerFx)
    }

    fun removeMidFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), midFx)
    }

    fun removeReverbFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), reverbFx)
    }

    fun removeTrebleFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), trebleFx)
    }

    fun removeBassFx() {
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), bassFx)
    }


    //####################################
    //###### #### Setters ###########
    //####################################


    fun setMidGain(midGain: Float) {
        // Reads the current filter parameters so that only the gain changes.
        val param = BASS_FX.BASS_BFX_BQF()
        BASS.BASS_FXGetParameters(midFx, param)
        param.fGain = BassEqualizerFragment.bandValues.convert(midGain)
        BASS.BASS_FXSetParameters(midFx, param)
    }

    /**
     * Maps 0–200 to the BASS pan range -1…1; for example, 50 gives -0.5.
     */
    fun setPan(pan: Float, handle: Int) {
        BASS.BASS_ChannelSetAttribute(handle, BASS.BASS_ATTRIB_PAN, pan / 100 - 1)
    }

    fun setupFlanger(handle: Int) {
        // Adds the flanger and then sets its depth to 10.
        flangerFx = BASS.BASS_ChannelSetFX(handle, 4, 1)
        setFlangerDepth(10)
    }

    /**
     * Peaking filter centred at 500 Hz.
     */
    fun setupMidFx(handle: Int, gain: Float) {
        midFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_BQF, 1)

        val bassParam = BASS_FX.BASS_BFX_BQF()
        bassParam.lFilter = BASS_FX.BASS_BFX_BQF_PEAKINGEQ.toInt()
        bassParam.fCenter = 500f
        bassParam.fGain = BassEqualizerFragment.bandValues.convert(gain)
        bassParam.fBandwidth = eqBandwidth
        bassParam.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(midFx, bassParam)
    }

    /**
     * Maps 0–200 to -12…+12 semitones: 0 gives -12, 100 gives 0, and 150 gives +6.
     */
    fun setPitch(pitch: Int, handle: Int) {
        BASS.BASS_ChannelSetAttribute(handle, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitch.toFloat() * 3 / 25 - 12)
    }

    fun setListener(listener: BassPlayerListener) {
        this.listener = listener
    }

    /**
     * Fades only when withFade and fadeOnPause are both set.
     */
    fun pauseWithFade(withFade: Boolean = false) {
        channel?.let {
            if (withFade && fadeOnPause) it.fadeOutAndPause() else it.pause()
        }
    }

    /**
     * A progress of -1 changes only the mode. Any other value recomputes the volume and updates
     * the existing volume effect.
     */
    fun setProVolume(pro: Boolean, progress: Int) {
        proMode = pro
        if (progress != -1) {
            volume = toVolume(progress.toFloat())
            updateVolume(volume)
        }
    }

    /**
     * Maps the slider linearly onto feedback: 0 gives -1, 55 gives about 0.001, and 100 gives
     * 0.82.
     */
    fun setAutowahFeedback(feedback: Float) {
        val param = BASS_FX.BASS_BFX_AUTOWAH()
        BASS.BASS_FXGetParameters(autowahFx, param)
        param.fFeedback = -1 + 0.0182f * feedback
        BASS.BASS_FXSetParameters(autowahFx, param)
    }


    /**
     * Recomputes one band, then picks one of three cases: when all bands are quiet the equalizer
     * is removed, when there is no equalizer yet it is created with all bands, and otherwise only
     * the changed band is updated.
     */
    fun setEqBand(gain: Float, band: Int) {
        bandGains[band] = scaleEqGain(gain)

        if (isQuiet(bandGains)) {
            if (equalizerFx != 0) {
                AppLogger.warn("equalizer: ChannelRemoveFx call = $equalizerFx")
                BASS.BASS_ChannelRemoveFX(getStreamHandle(), equalizerFx)
                equalizerFx = 0
            }
        } else if (equalizerFx == 0) {
            AppLogger.warn("equalizer: enable bands call !!!!")
            setupEqualizer(getStreamHandle())
        } else {

            val eq = BASS_FX.BASS_BFX_PEAKEQ()
            eq.lBand = band
            BASS.BASS_FXGetParameters(equalizerFx, eq)
            eq.fGain = bandGains[band]
            BASS.BASS_FXSetParameters(equalizerFx, eq)
        }
    }

    //####################################
    //## #### Sliders handlingfunctions ##
    //####################################


    fun seekTo(i: Int) {
        channel?.seekTo(i)
    }


    /**
     * Adds the auto-wah and applies the feedback mapping from setAutowahFeedback.
     */
    fun setupAutowah(handle: Int, value: Float) {
        autowahFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_AUTOWAH, 1)
        setAutowahFeedback(value)
    }

    /**
     * 100 means the original speed; for example, 120 sets the tempo attribute to +20.
     */
    fun setRate(handle: Int, rate: Int) {
        BASS.BASS_ChannelSetAttribute(handle, BASS_FX.BASS_ATTRIB_TEMPO, (rate - 100).toFloat())
    }

    /**
     * withFade picks a fade-out stop over an immediate one. channel is then cleared, so later
     * calls do nothing until setChannel.
     */
    fun stopPlayback(withFade: Boolean) {
        channel?.let {
            if (withFade) {
                it.stopAndFade(fadeDuration, true, null)
            } else {
                it.stop(null)
            }
            channel = null
        }
    }

    fun setMixEnabled(mixEnabled: Boolean) {
        this.mixEnabled = mixEnabled
    }

    /**
     * Maps the slider to the compressor's gain: 0 gives 7, 50 gives 2, and 100 gives -3.
     */
    fun setCompressorGain(gain: Float) {
        val param = BASS_FX.BASS_BFX_COMPRESSOR2()
        BASS.BASS_FXGetParameters(compressor2Fx, param)
        param.fGain = 7 - gain / 10
        BASS.BASS_FXSetParameters(compressor2Fx, param)
    }

    /**
     * Delegates to the channel, which decides from fadeOnPause whether to fade.
     */
    fun seekToWithFade(i: Int) {
        channel?.seekWithOptionalFade(i, fadeOnPause)
    }

    /**
     * Reads the defaults first, so fields that are not set here keep their values; the gain
     * follows the same mapping as setCompressorGain.
     */
    fun setupCompressor2(handle: Int, value: Float) {
        compressor2Fx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_COMPRESSOR2, 2)
        val param = BASS_FX.BASS_BFX_COMPRESSOR2()

        BASS.BASS_FXGetParameters(compressor2Fx, param)
        param.fAttack = 5f
        param.fRelease = 300f
        param.fThreshold = -20f
        param.fGain = 7 - value / 10
        BASS.BASS_FXSetParameters(compressor2Fx, param)
    }

    fun setFadeOnPause(fadeOnPause: Boolean) {
        this.fadeOnPause = fadeOnPause
    }

    /**
     * Writes the slider value directly as the wet/dry mix and keeps the other echo parameters.
     */
    fun setEchoMix(value: Float) {
        val param = BASS.BASS_DX8_ECHO()
        BASS.BASS_FXGetParameters(echoFx, param)
        param.fWetDryMix = value
        BASS.BASS_FXSetParameters(echoFx, param)
    }

    /**
     * Seeks by percentage; the fade again depends on fadeOnPause.
     */
    fun setPositionWithFade(i: Int) {
        channel?.seekToPercent(i, fadeOnPause)
    }

    /**
     * Adds the DirectX echo and then sets its mix.
     */
    fun setupEcho(handle: Int, value: Float) {
        echoFx = BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_DX8_ECHO, 1)
        setEchoMix(value)
    }

    /**
     * Resumes playback, fading in only when withFade and fadeOnPause are both set.
     */
    fun resumeWithFade(withFade: Boolean = false) {
        channel?.let {
            if (withFade && fadeOnPause) it.fadeInAndPlay() else it.resume()
        }
    }

    /**
     * Reads the current filter parameters so that only the gain changes.
     */
    fun setTrebleGain(value: Float) {
        val param = BASS_FX.BASS_BFX_BQF()
        BASS.BASS_FXGetParameters(trebleFx, param)
        param.fGain = BassEqualizerFragment.bandValues.convert(value)
        BASS.BASS_FXSetParameters(trebleFx, param)
    }

    fun setFadeDuration(duration: Int) {
        this.fadeDuration = duration
    }

    /**
     * High-shelf filter at 7 kHz with a shelf slope of 0.5.
     */
    fun setupTreble(handle: Int, value: Float) {
        trebleFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_BQF, 1)

        val trebleParam = BASS_FX.BASS_BFX_BQF()
        trebleParam.lFilter = BASS_FX.BASS_BFX_BQF_HIGHSHELF.toInt()
        trebleParam.fCenter = 7000f
        trebleParam.fGain = BassEqualizerFragment.bandValues.convert(value)
        trebleParam.fS = 0.5f
        trebleParam.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(trebleFx, trebleParam)
    }

    /**
     * Adds or removes damping on the current channel.
     */
    fun setDampEnabled(enabled: Boolean) {
        if (enabled) setupDamp(getStreamHandle()) else removeDampFx()
    }

    /**
     * Reads the current filter parameters so that only the gain changes.
     */
    fun setBassGain(value: Float) {
        val param = BASS_FX.BASS_BFX_BQF()
        BASS.BASS_FXGetParameters(bassFx, param)
        param.fGain = BassEqualizerFragment.bandValues.convert(value)
        BASS.BASS_FXSetParameters(bassFx, param)
    }

    /**
     * Low-shelf filter at 150 Hz with a shelf slope of 0.5.
     */
    fun setupBass(handle: Int, value: Float) {
        bassFx = BASS.BASS_ChannelSetFX(handle, BASS_FX.BASS_FX_BFX_BQF, 1)
        val bassParam = BASS_FX.BASS_BFX_BQF()
        bassParam.lFilter = BASS_FX.BASS_BFX_BQF_LOWSHELF.toInt()
        bassParam.fCenter = 150f
        bassParam.fGain = BassEqualizerFragment.bandValues.convert(value)
        bassParam.fS = 0.5f
        bassParam.lChannel = BASS_FX.BASS_BFX_CHANALL
        BASS.BASS_FXSetParameters(bassFx, bassParam)
    }

    /**
     * Enabling scales the bands down and adds the compressor; disabling scales them back up and
     * removes it.
     */
    fun setReducedEqEnabled(enabled: Boolean) {
        if (enabled) reduceEqGains(getStreamHandle()) else restoreEqualizer()
    }

    /**
     * Turns the slider into a logarithmic level: 100 gives 0, 50 gives about -13.9, and 10 gives
     * about -46.
     */
    fun setReverbMix(value: Float) {
        val param = BASS.BASS_DX8_REVERB()
        BASS.BASS_FXGetParameters(reverbFx, param)
        param.fReverbMix = 20f * ln(value / 100f)
        BASS.BASS_FXSetParameters(reverbFx, param)
    }

    /**
     * Adds the DirectX reverb and then sets its mix.
     */
    fun setupReverb(handle: Int, value: Float) {
        reverbFx = BASS.BASS_ChannelSetFX(handle, BASS.BASS_FX_DX8_REVERB, 1)
        setReverbMix(value)
    }

    /**
     * A level of exactly 1 means no volume effect exists, so leaving 1 adds one and reaching 1
     * removes it; any other change only updates it. For example, going from 1.0 to 0.8 calls
     * setupVolume, and going from 0.8 to 1.0 calls removeVolumeFx.
     */
    fun setVolume(volume: Float) {
        val newVolume = toVolume(volume)
        if (newVolume != this.volume) {
            if (this.volume == 1f) {
                this.volume = newVolume
                setupVolume(getStreamHandle())
            } else {
                this.volume = newVolume
                if (newVolume == 1f) {
                    removeVolumeFx()
                } else {
                    updateVolume(this.volume)
                }
            }
        }
    }

    // ###### #### Getters ###########
    /**
     * Seconds played from the start of the item.
     */
    val position: Int
        get() = channel?.elapsedTime ?: 0

    /**
     * Length of the item in seconds.
     */
    val duration: Int
        get() = channel?.totalTime ?: 0

    /**
     * Played part of the item, 0..1.
     */
    val positionRatio: Float
        get() = channel?.progress ?: .0f

    /**
     * Estimated bitrate in kbps and sample rate in Hz of the open channel.
     */
    val bitrate: Int
        get() = channel?.bitrate ?: 0

    /**
     * Returns 0 while no channel is set.
     */
    val sampleRate: Int
        get() = channel?.sampleRate ?: 0

    /**
     * Every effect method works on this handle, so effects go onto whichever channel is current
     * when they are called.
     */
    fun getStreamHandle(): Int {
        return channel?.channelHandle ?: 0
    }

    fun getFadeDuration(): Int {
        return fadeDuration
    }

    fun isMixEnabled(): Boolean {
        return mixEnabled
    }

    fun isTempoEnabled(): Boolean {
        return tempoEnabled
    }

    /**
     * Tells the system that audio effects may detach from the BASS output session; nothing is sent
     * unless a session was opened before.
     */
    fun closeAudioSession() {
        if (audioSessionOpen) {
            audioSessionOpen = false
            // 62: Android audio session id of the BASS output
            val audioTrackSessionId = BASS.BASS_GetConfig(62)
            if (audioTrackSessionId != 0) {
                val appContext = App.instance
                appContext.sendBroadcast(
                        Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, appContext.packageName)
                                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioTrackSessionId)
                                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC))
            }
        }
    }

    /**
     * Zeroing every gain makes isQuiet true, so the next setEqBand with a non-quiet value creates
     * the equalizer again.
     */
    fun clearEqualizer() {
        Arrays.fill(bandGains, 0f)
        BASS.BASS_ChannelRemoveFX(getStreamHandle(), equalizerFx)
        equalizerFx = 0
        AppLogger.warn("equalizer: remove band called!")
    }

    /**
     * Reads the stored band levels and preamp again (the equalizer was switched back on) and
     * applies them to the playing channel.
     */
    fun reloadEqualizer() {
        // The stored list holds one entry per band plus a final entry, which is passed to
        // setVolume.
        val values = BassEqualizerFragment.loadBands(App.preferences)
        for (i in 0 until BassEqualizerFragment.getBandCount()) {
            setEqBand(values[i].toFloat(), i)
        }
        setVolume(values[BassEqualizerFragment.getBandCount()].toFloat())
    }

    /**
     * The flag is set only when BASS reports a session id, so a later call can try again while no
     * output exists.
     */
    fun openAudioSession() {
        if (!audioSessionOpen) {
            val audioTrackSessionId = BASS.BASS_GetConfig(62)
            AppLogger.warn("chan: audioTrackSessionId = $audioTrackSessionId")
            if (audioTrackSessionId != 0) {
                audioSessionOpen = true
                val appContext = App.instance
                appContext.sendBroadcast(
                        Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, appContext.packageName)
                                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioTrackSessionId)
                                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC))
            }
        }
    }

    /**
     * Adds the preference effects onto the current channel again; it does not remove the effects
     * already on it.
     */
    fun reapplyEffects() {
        channel?.let {
            applyPrefEffects(it.channelHandle)
        }
    }

    /**
     * Only fades the current channel in; nothing is freed here.
     */
    fun releaseChannel() {
        channel?.fadeIn()
    }

    /**
     * BASS download callback that copies each stream block into the cache file. When the download
     * ends, it decides from the linked channel whether the file is complete.
     */
    class HlsDownloadProc(private val bufferingFile: File,
                          private val fileChannel: FileChannel,
                          @Volatile private var channel: Channel?,
                          private val destCachePath: String,
                          private val localAudio: UrlData<*>,
                          private val listener: BassPlayerListener?) : BASS.DOWNLOADPROC, DownloadListener {
        @Volatile
        private var cancelled: Boolean = false

        /**
         * A non-null buffer is a block of data. A null buffer marks the end of the download, which
         * is when completeness is judged.
         */
        override fun DOWNLOADPROC(buffer: ByteBuffer?, length: Int, user: Any?) {
            try {
                if (!fileChannel.isOpen) return

                if (buffer != null) {
                    fileChannel.write(buffer)
                } else {
                    val curChannel = channel
                    curChannel?.let { channel ->
                        val hls = channel.isSeekable
                        // A seekable channel counts as complete once progress passes 0.95, and any
                        // other channel once bufferPercent reaches 2000; anything less cancels the
                        // cache file.
                        if (hls && channel.progress > 0.95f || !hls && channel.bufferPercent >= 2000) {
                            AppLogger.warn("hls cache: successfully downloaded!!!11 hls = $hls, " +
                                    "progress = ${channel.progress}")
                            channel.markFinished()
                            listener?.onDownloadComplete(bufferingFile, destCachePath, localAudio)
                        } else {
                            AppLogger.warn("hls cached totalEncData = ${channel.fileLength} " +
                                    "filePos = ${channel.filePosition} " +
                                    "totalProgress = ${channel.progress}")
                            cancel()
                        }
                    }

                    // cancel already closed the file, so it is closed here only on the success
                    // path or when no channel is linked.
                    if (!cancelled) {
                        fileChannel.close()
                    }
                }
            } catch (e: IOException) { //problem occurred attempting to write to channel
                // A write failure drops the cache file, and playback continues.
                AppLogger.warn("hls cache: exception!!! riced!!!!11 ${e.message}")
                cancel()
            }
        }

        /**
         * Runs only once: it deletes the partial file, marks the proc as cancelled and closes the
         * file channel, ignoring a failing close.
         */
        fun cancel() {
            if (!cancelled) {
                bufferingFile.delete()
                cancelled = true
                try {
                    fileChannel.close()
                } catch (e: IOException) { }
            }
        }

        fun attachChannel(channel: Channel) {
            this.channel = channel
        }

        /**
         * After a gapless switch, the proc judges completeness against the new channel.
         */
        override fun onChannelChanged(channel: Channel) {
            attachChannel(channel)
        }
    }


}
