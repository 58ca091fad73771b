/*
 * Extension functions that wrap a lambda in a DebouncedClickListener, so it runs on the main
 * thread for only the first click of each burst, with a 300 ms window by default.
 */
package io.landaria.player.Helpers

import android.view.View

fun View.setOnClickDebounceListener(listener: (View) -> Unit) {
    setOnClickDebounceListener(listener, 300L)
}

fun View.setOnClickDebounceListener(listener: (View) -> Unit, timeMs: Long) {
    this.setOnClickListener(object : DebouncedClickListener(timeMs) {
        override fun onDebouncedClick(view: View) {
            listener(view)
        }
    })
}
