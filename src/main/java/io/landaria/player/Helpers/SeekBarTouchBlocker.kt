package io.landaria.player.Helpers

import android.view.MotionEvent
import android.view.View

/**
 * Keeps the parents (scroll views, the sliding menu) from taking over a drag that starts on a seek
 * bar; the seek bar itself still handles the touch.
 */
class SeekBarTouchBlocker : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            v.parent?.requestDisallowInterceptTouchEvent(true)
        }
        return false
    }
}
