/*
 * Keeps a partial wake lock held while playback is reported as playing. Both metadata and
 * track-change callbacks pass their playing flag to setWakeLockHeld, which acquires or releases
 * the lock. The lock is released on destroy.
 */
package io.landaria.player.Services

import android.content.Context
import android.graphics.Bitmap
import android.os.PowerManager
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils

class WakeLockStateReporter : ReporterGroup.NoOpReporter() {
    /**
     * The lock is created lazily on first access. Reference counting is off, so one release frees
     * it no matter how many acquires came before.
     */
    val wakeLock: PowerManager.WakeLock by lazy {
        val pm = App.instance.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "landaria_wake")
        lock.setReferenceCounted(false)
        lock
    }

    override fun onAudioMetadata(track: AbsAudio, playPos: Int, playing: Boolean, queueSize: Int, cover: Bitmap?, picturePath: String?, colors: ColorUtils.CoverColors?) {
        super.onAudioMetadata(track, playPos, playing, queueSize, cover, picturePath, colors)
        setWakeLockHeld(playing)
    }

    override fun onTrackChanged(isPlaying: Boolean, currentAudio: AbsAudio?, updateFavorite: Boolean) {
        super.onTrackChanged(isPlaying, currentAudio, updateFavorite)
        setWakeLockHeld(isPlaying)
    }

    fun setWakeLockHeld(newWakeLockHeld: Boolean) {
        if (newWakeLockHeld) {
            // Checking isHeld first means a repeated playing event does not acquire again while
            // the lock is held.
            if (!wakeLock.isHeld) {
                // The timeout is 3 * 60 * 60 * 1000 = 10,800,000 ms, so the lock lapses after
                // three hours even if no stop event arrives.
                wakeLock.acquire(3 * 60 * 60 * 1000)
            }
        } else if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the lock on destroy even if playback was never reported as stopped.
        wakeLock.release()
    }
}
