/*
 * Connects two volume buttons and an optional seek bar to the music stream volume. A tap changes
 * the volume by one step when the finger lifts. Holding a button past the system long-press
 * timeout starts a handler loop that steps the volume every repeatDelay milliseconds until a limit
 * is reached or the finger lifts. The longPressed flag keeps that release from adding one more
 * step. The bar uses a 0..1000 scale mapped to and from the stream volume, and refreshProgress
 * re-syncs it after outside changes. AudioManager SecurityExceptions are logged and dropped.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.graphics.ColorFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.landaria.player.AbsMainActivity
import io.landaria.player.R
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Views.SeekableView

class VolumeSeekController(root: View, context: Context, private val seekableView: SeekableView?) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    /**
     * Fixed bar scale. Stream volume is mapped proportionally onto 0..maxProgress.
     */
    private val maxProgress = 1000

    private val touchListener = object : View.OnTouchListener {
        // Set once a held button starts repeating, so the release does not adjust the volume again
        private var longPressed = false
        // Each handled message re-posts itself, which forms the repeat loop while the button stays
        // held.
        private val handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == increaseCode) {
                    longPressed = true
                    // At maximum volume no further message is posted, so the loop ends even if the
                    // button is still held.
                    if (currentVolume < maxVolume) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_RAISE, 0)
                            // The next step is queued only after a successful adjustment, so a
                            // SecurityException also stops the loop.
                            sendEmptyMessageDelayed(increaseCode, repeatDelay.toLong())
                        } catch (e: SecurityException) {
                            AppLogger.logException(e)
                        }
                    }
                } else if (msg.what == decreaseCode) {
                    longPressed = true
                    // Stops at zero, the same way raising stops at the maximum.
                    if (currentVolume != 0) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    AudioManager.ADJUST_LOWER, 0)
                            sendEmptyMessageDelayed(decreaseCode, repeatDelay.toLong())
                        } catch (e: SecurityException) {
                            AppLogger.logException(e)
                        }
                    }
                }
            }
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    // If the finger lifts before the timeout, ACTION_UP removes this message and
                    // the gesture counts as a single tap.
                    handler.sendEmptyMessageDelayed(if (isIncreaseButton(v)) increaseCode else decreaseCode,
                            longPressTimeout.toLong())
                }
                MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    // A cancelled gesture drops pending repeats and does not adjust the volume.
                    handler.removeCallbacksAndMessages(null)
                    longPressed = false
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    handler.removeCallbacksAndMessages(null)
                    // Only a tap that never started repeating makes its single step here.
                    if (!longPressed) {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                    if (isIncreaseButton(v)) AudioManager.ADJUST_RAISE
                                    else AudioManager.ADJUST_LOWER, 0)
                        } catch (e: SecurityException) {
                            AppLogger.logException(e)
                        }
                    }
                    longPressed = false
                }
            }
            // Consuming every event keeps later events of the gesture, including ACTION_UP, coming
            // to this listener.
            return true
        }

        private fun isIncreaseButton(view: View): Boolean {
            return view.id == R.id.increase_volume_button
        }
    }

    private val seekListener: SeekableView.SeekCallbacks = object : SeekableView.SeekCallbacks {
        override fun onProgressChanged(seekableView: SeekableView, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                try {
                    // Integer division rounds down. With maxVolume 15, progress 500 gives
                    // 7500/1000 = 7, and only progress 1000 reaches 15.
                    val newVolume = progress * maxVolume / maxProgress
                    // Skips the call when the stream is already at the target level.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != newVolume) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                    }
                } catch (e: SecurityException) {
                    AppLogger.logException(e)
                }

            }
        }

        override fun onStartTrackingTouch(seekableView: SeekableView) {

        }

        override fun onStopTrackingTouch(seekableView: SeekableView) {

        }
    }

    /**
     * Read from AudioManager on every access, never cached.
     */
    val currentVolume: Int
        get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    init {
        root.findViewById<View>(R.id.increase_volume_button)?.setOnTouchListener(touchListener)
        root.findViewById<View>(R.id.decrease_volume_button)?.setOnTouchListener(touchListener)
        seekableView?.apply {
            setMaxProgress(maxProgress)
            setVolumeProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            setSeekableViewCallbacks(seekListener)
        }
    }

    private fun setVolumeProgress(progress: Int) {
        // Inverse mapping: volume 7 of 15 gives 7000/15 = 466 on the bar.
        seekableView!!.setProgress(progress * maxProgress / maxVolume)
    }

    fun setColor(color: Int, colorFilter: ColorFilter) {
        // Callers must have passed a seek view to the constructor, because the !! throws
        // otherwise.
        seekableView!!.setColor(color, colorFilter)
    }

    fun refreshProgress() {
        if (seekableView != null) {
            setVolumeProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
    }

    companion object {
        /**
         * System long-press delay in milliseconds. A button must be held this long before
         * repeating starts.
         */
        val longPressTimeout = ViewConfiguration.getLongPressTimeout()

        /**
         * Message codes that tell raise from lower in the handler. They are read-only outside the
         * companion.
         */
        var increaseCode = 928
            private set
        var decreaseCode = 289
            private set
        /**
         * Milliseconds between repeated steps, so about ten steps a second while a button is held.
         */
        var repeatDelay = 100
            private set
    }
}
