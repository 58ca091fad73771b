/*
 * Fans each PlayerCallback event out to every reporter, in list order, so one callback given to
 * the player can drive several observers. NoOpReporter supplies empty bodies, so subclasses
 * override only the events they handle.
 */
package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils
import java.util.concurrent.CopyOnWriteArrayList

open class ReporterGroup(reporters: List<PlayerCallback>) : PlayerCallback {
    /**
     * Copying into a CopyOnWriteArrayList means later changes to the caller's list are not seen
     * here. Each forEach also iterates over a snapshot, so clearing during a dispatch does not
     * disturb that dispatch.
     */
    private val reporters = CopyOnWriteArrayList(reporters)

    override fun onLoopChanged(loop: Loop) {
        reporters.forEach { it.onLoopChanged(loop) }
    }

    override fun onAudioChanged(track: AbsAudio, position: Int, queueSize: Int, isPlaying: Boolean, updateCountListened: Boolean, canScroll: Boolean) {
        // Track changes reach reporters unfiltered; filtering, such as EventBusReporter's
        // canScroll check, happens in each reporter.
        reporters.forEach { it.onAudioChanged(track, position, queueSize, isPlaying, updateCountListened, canScroll) }
    }

    override fun onAudioMetadata(track: AbsAudio, playPos: Int, isPlaying: Boolean, queueSize: Int, cover: Bitmap?, picturePath: String?, colors: ColorUtils.CoverColors?) {
        reporters.forEach { it.onAudioMetadata(track, playPos, isPlaying, queueSize, cover, picturePath, colors) }
    }

    override fun onShuffleChanged(shuffle: Boolean) {
        reporters.forEach { it.onShuffleChanged(shuffle) }
    }

    override fun onProgressUpdate(isPlaying: Boolean, duration: Int, bufferPercent: Int, track_bitrate: Int, sound_frequency: Int) {
        reporters.forEach { it.onProgressUpdate(isPlaying, duration, bufferPercent, track_bitrate, sound_frequency) }
    }

    override fun onTrackChanged(isPlaying: Boolean, currentAudio: AbsAudio?, updateFavorite: Boolean) {
        reporters.forEach { it.onTrackChanged(isPlaying, currentAudio, updateFavorite) }
    }

    override fun onBufferingChanged(buffering: Boolean) {
        reporters.forEach { it.onBufferingChanged(buffering) }
    }

    /**
     * Destroys every reporter, then empties the list. After this, later events reach no reporter,
     * and a second onDestroy does nothing.
     */
    override fun onDestroy() {
        reporters.forEach { it.onDestroy() }
        reporters.clear()
    }

    /**
     * Base for reporters that care about only some events; each method here deliberately has an
     * empty body.
     */
    open class NoOpReporter : PlayerCallback {
        override fun onLoopChanged(loop: Loop) {
        }

        override fun onAudioChanged(track: AbsAudio, position: Int, queueSize: Int, isPlaying: Boolean, updateCountListened: Boolean, canScroll: Boolean) {
        }

        override fun onAudioMetadata(track: AbsAudio, playPos: Int, playing: Boolean, queueSize: Int, cover: Bitmap?, picturePath: String?, colors: ColorUtils.CoverColors?) {
        }

        override fun onShuffleChanged(shuffle: Boolean) {
        }

        override fun onProgressUpdate(isPlaying: Boolean, duration: Int, bufferPercent: Int, track_bitrate: Int, sound_frequency: Int) {
        }

        override fun onTrackChanged(isPlaying: Boolean, currentAudio: AbsAudio?, updateFavorite: Boolean) {
        }

        override fun onBufferingChanged(buffering: Boolean) {
        }

        override fun onDestroy() {
        }

    }
}
