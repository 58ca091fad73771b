package io.landaria.player.Views

import android.graphics.ColorFilter
import android.view.View

/**
 * Tints the view's background (for example a tab's gradient) with the filter; null clears it.
 */
fun applyColorFilter(view: View, filter: ColorFilter?) {
    view.background?.colorFilter = filter
}
