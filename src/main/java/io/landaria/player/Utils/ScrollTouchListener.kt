/*
 * Keeps the shared isUserTouch flag true from finger down to finger up, and ScrollListener reads
 * that flag. Returning false leaves the event to the list's own handling.
 */
package io.landaria.player.Utils

import android.view.MotionEvent
import android.view.View
import io.landaria.player.Helpers.AppLogger
import kotlin.jvm.internal.Ref

internal class ScrollTouchListener(private val isUserTouch: Ref.BooleanRef) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        AppLogger.debug("#ActionBarScroll touchListener: event.action = ${event.action}")
        when(event.action) {
            MotionEvent.ACTION_DOWN -> isUserTouch.element = true
            MotionEvent.ACTION_UP -> isUserTouch.element = false
        }
        return false
    }
}
