/*
 * Plays a source channel through two mixer handles: chan feeds the chanMixerOnly mixer, and
 * chanMixerTempo is the handle that is played, paused and returned as channelHandle. A following
 * channel can be staged with setSecondChannel and later swapped in by attachSecondChannel, which
 * adds it to the same mixer and takes over its handles and state. BASS sync callbacks are set on
 * the mixer and the source, their handles are kept in endSyncs, and endSync tells the listener
 * that the channel ended.
 */
package io.landaria.player.Helpers

import android.os.Handler
import com.un4seen.bass.BASS
import com.un4seen.bass.BASSmix
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Views.LandariaWave

class ChannelG(chan: Int, listener: Channel.ChannelListener, private val chanMixerOnly: Int,
               private val chanMixerTempo: Int, sampleRate: Int, visChan: Int,
               data: UrlData<*>) : Channel(chan, listener, visChan, data) {
    private var chanSecond: Channel? = null
    private var localAudioSecond: AbsAudio? = null



    init {
        this.sampleRate = sampleRate

        // MIXTIME makes the callback fire when the mixer reaches its end while mixing rather than
        // at audible playback; the sync handle is stored in endSyncs against the mixer it belongs
        // to.
        val endSyncHandle = BASS.BASS_ChannelSetSync(chanMixerOnly, BASS.BASS_SYNC_MIXTIME or BASS.BASS_SYNC_END, 0, endSyncProc, null)
        endSyncs.put(endSyncHandle, chanMixerOnly)
    }

    override fun startPlayback() {
        BASS.BASS_ChannelPlay(chanMixerTempo, false)
    }

    override fun pausePlayback() {
        BASS.BASS_ChannelPause(chanMixerTempo)
    }

    override val channelHandle: Int
        get() = chanMixerTempo

    fun pendingSecondAudio(): AbsAudio? {
        return localAudioSecond
    }

    fun hasSecondChannel() = chanSecond != null

    override fun seekTo(position: Int) {
        super.seekTo(position)
        // After the base seek, the played tempo handle's byte position is set back to 0.
        BASS.BASS_ChannelSetPosition(chanMixerTempo, 0, BASS.BASS_POS_BYTE)
    }

    override fun onPlaybackProgress(endPosition: Long, syncPosition: Long) {
        // A syncPosition of 0 means no position sync is wanted, while the end sync is always
        // added.
        if (syncPosition != 0L) {
            val pSyncH = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_MIXTIME, syncPosition, positionSync, null)
            endSyncs.put(pSyncH, chan)
        }
        val eSyncH = BASS.BASS_ChannelSetSync(chan, BASS.BASS_SYNC_POS, endPosition, endSync, null)
        endSyncs.put(eSyncH, chan)
    }

    override fun stopPlayback(handler: Handler?) {
        // The staged channel is stopped first and both staged fields cleared, so hasSecondChannel
        // reports false afterwards.
        if (chanSecond != null) {
            chanSecond!!.stop(handler)
            chanSecond = null
            localAudioSecond = null
        }
        // The source leaves the mixer before its handle is freed, and chan becomes 0 so a repeated
        // stop skips this block.
        if (chan != 0) {
            BASSmix.BASS_Mixer_ChannelRemove(chan)
            BassPlayer.freeHandle(chan)
            chan = 0
        }
        val freeRunnable = {
            BassPlayer.freeHandle(chanMixerTempo)
            LandariaWave.loadExecutor.execute(fadeRunnable)
        }
        // With no handler, the tempo handle is freed and fadeRunnable queued at once on the
        // calling thread; otherwise both wait for the handler's thread.
        if (handler == null) {
            freeRunnable.invoke()
        } else {
            handler.post(freeRunnable)
        }
    }

    // One-shot sync: removes itself and reports the end of the channel
    private val endSync = BASS.SYNCPROC { handle, channel, data, user ->
        BASS.BASS_ChannelRemoveSync(channel, handle)
        endSyncs.remove(handle)

        listener.onChannelEnded(this)
    }

    /**
     * Forwards position events to the same endSyncProc that the mixer end sync uses.
     */
    private val positionSync = BASS.SYNCPROC { handle, channel, data, user -> endSyncProc.SYNCPROC(handle, channel, data, user) }

    fun setSecondChannel(chanSecond: Channel, localAudioSecond: AbsAudio) {
        this.chanSecond = chanSecond
        this.localAudioSecond = localAudioSecond
    }

    fun attachSecondChannel(handler: Handler) {
        // Requires a staged second channel; without one, the !! throws.
        val second = chanSecond!!
        val chanProposedSecond = second.chan

        // The new source joins the mixer without ramp-in before the old one is removed, so the
        // mixer is never left without a source.
        BASSmix.BASS_Mixer_StreamAddChannel(chanMixerOnly, chanProposedSecond, BASSmix.BASS_MIXER_NORAMPIN)
        BASSmix.BASS_Mixer_ChannelRemove(chan)

        // The old chan and visChan values are captured here, before the assignments below replace
        // them, and are freed 1000 ms later on the handler.
        val removeChanSync = arrayOf(chan, visChan)

        handler.postDelayed({
            for (syncChan in removeChanSync)
                BassPlayer.freeHandle(syncChan)
        }, 1000)

        visChan = second.visChan
        chan = second.chan
        fileLength = second.fileLength
        isFinished = second.isFinished
        // The download callback is taken over only when the second channel has one, and it is told
        // that its channel is now this object.
        if (second.downloadCallback != null) {
            downloadCallback = second.downloadCallback
            downloadCallback?.onChannelChanged(this)
        }

        chanSecond = null
        localAudioSecond = null

        BASS.BASS_ChannelSetPosition(chanMixerOnly, 0, BASS.BASS_POS_BYTE)
    }

    override fun toString(): String {
        return "ChannelG{chanMixerOnly=$chanMixerOnly, chanMixerTempo=$chanMixerTempo, chanSecond=$chanSecond} " + super.toString()
    }
}
