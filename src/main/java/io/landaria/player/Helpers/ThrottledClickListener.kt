package io.landaria.player.Helpers

import android.view.View

abstract class ThrottledClickListener : View.OnClickListener {
    /**
     * Starting at 0 means the first click always fires, since its gap is far above 300 ms.
     */
    private var lastClickTime = 0L

    abstract fun onThrottledClick(view: View)

    // Fires only for a click that follows the previous one after at least the period
    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        if (now - lastClickTime >= THROTTLE_PERIOD_MS) {
            onThrottledClick(v)
        }
        // Updated on every click, fired or not, so each click is measured from the one before.
        lastClickTime = now
    }

    companion object {
        private const val THROTTLE_PERIOD_MS = 300
    }
}
