/*
 * Touch listener that reports a press start on ACTION_DOWN and a press end on ACTION_UP or
 * ACTION_CANCEL to a subclass hook.
 */
package io.landaria.player.Helpers

import android.view.MotionEvent
import android.view.View

abstract class PressStateListener : View.OnTouchListener {
    protected abstract fun onPressStateChanged(v: View, isPressed: Boolean)

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onPressStateChanged(v, true)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> onPressStateChanged(v, false)
        }
        // Returning false leaves the event unconsumed, so the view's own click and press handling
        // still run.
        return false
    }
}
