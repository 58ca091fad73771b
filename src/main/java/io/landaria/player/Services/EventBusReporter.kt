/*
 * Turns player callbacks into action-named BundleBuilder objects posted on the default EventBus.
 * It overrides only some PlayerCallback methods; the rest, such as onAudioMetadata, stay as
 * NoOpReporter's empty bodies. Most events carry just an action string, while progress and
 * track-change events add extras to the bundle.
 */
package io.landaria.player.Services

import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import org.greenrobot.eventbus.EventBus

class EventBusReporter : ReporterGroup.NoOpReporter() {
    private fun postAction(action: String) {
        EventBus.getDefault().post(BundleBuilder(action))
    }

    override fun onLoopChanged(loop: Loop) {
        postAction("io.landaria.player.action.loop")
    }

    override fun onAudioChanged(audio: AbsAudio, playPos: Int, queueSize: Int, playing: Boolean, updateCountListened: Boolean, canScroll: Boolean) {
        // A track change with canScroll false posts nothing and does not reload the plugin
        // controller.
        if (canScroll) {
            postAction("io.landaria.player.action.TrackChanged")
            App.pluginController.reload()
        }
    }

    override fun onShuffleChanged(shuffle: Boolean) {
        postAction("io.landaria.player.action.shuffle")
    }

    override fun onProgressUpdate(isPlaying: Boolean, duration: Int, bufferPercent: Int, track_bitrate: Int, sound_frequency: Int) {
        // Of the progress values, only duration, bitrate and sample rate go into the bundle;
        // isPlaying and bufferPercent are not sent.
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.TrackBuffered").apply {
            bundle.putInt("total_time", duration)
            bundle.putInt("bitrate", track_bitrate)
            bundle.putInt("sample_rate", sound_frequency)
        })
    }

    override fun onTrackChanged(isPlaying: Boolean, currentAudio: AbsAudio?, updateFavorite: Boolean) {
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.play").apply {
            // Listeners receive the updateFavorite flag under the hide_notif key.
            bundle.putBoolean("hide_notif", updateFavorite)
        })
    }

    override fun onBufferingChanged(buffering: Boolean) {
        // Every buffering change first posts a TrackBuffered bundle with duration, bitrate and
        // sample rate all 0. The play action follows only when buffering starts.
        onProgressUpdate(false, 0, 0, 0, 0)
        if (buffering) {
            postAction("io.landaria.player.action.play")
        }
    }

    override fun onDestroy() {
        postAction("io.landaria.player.action.play")
    }
}
