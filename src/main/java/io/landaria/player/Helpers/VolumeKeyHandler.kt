/*
 * Turns hardware volume key presses into music volume steps or, when the onlongvolume preference
 * is on, into long-press callbacks. The host must forward its onKeyDown, onKeyLongPress and
 * onKeyUp calls here. One ignoreNextKeyUp flag, shared by both keys, carries state between those
 * calls.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import io.landaria.player.App

/**
 * Handles volume key events, adjusting the music stream and notifying [VolumeButtonsCallbacks]
 */
class VolumeKeyHandler(private val callbacks: VolumeButtonsCallbacks,
                       context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Set when a press was already handled on key down or long press, so the matching key up does
     * nothing; that key up clears it.
     */
    private var ignoreNextKeyUp: Boolean = false
    private fun adjustVolume(steps: Int) {
        try {
            // The steps -1 and 1 match AudioManager.ADJUST_LOWER and ADJUST_RAISE, and
            // FLAG_SHOW_UI shows the system volume panel. On a SecurityException the callback is
            // skipped.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, steps, AudioManager.FLAG_SHOW_UI)
            callbacks.onVolumeAdjusted(steps)
        } catch (e: SecurityException) {
            AppLogger.logException(e)
        }

    }

    private fun isLongPressVolume(): Boolean {
        // Read on every event, so a change applies from the next press.
        return App.preferences.getBoolean("onlongvolume", false)
    }

    /**
     * Returning true consumes the key, so the system does not also change the volume. With the
     * preference off, the step happens here and repeats with key auto-repeat. With it on,
     * startTracking lets onKeyLongPress fire, and a short press steps on key up instead.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (isLongPressVolume()) {
                event.startTracking()
            } else {
                adjustVolume(-1)
                ignoreNextKeyUp = true
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (isLongPressVolume()) {
                event.startTracking()
            } else {
                adjustVolume(1)
                ignoreNextKeyUp = true
            }
            return true
        }
        return false
    }

    fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            ignoreNextKeyUp = true
            callbacks.onVolumeDown()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            ignoreNextKeyUp = true
            callbacks.onVolumeUp()
            return true
        }
        return false
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!ignoreNextKeyUp) {
                adjustVolume(-1)
            } else {
                ignoreNextKeyUp = false
            }
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!ignoreNextKeyUp) {
                adjustVolume(1)
            } else {
                ignoreNextKeyUp = false
            }
            return true
        }
        return false
    }

    interface VolumeButtonsCallbacks {
        fun onVolumeAdjusted(steps: Int)

        fun onVolumeUp()

        fun onVolumeDown()
    }
}
