/*
 * Applies or clears a color filter on a view's background, sending ShadowView through its own
 * method so that its shadow drawable is filtered too.
 */
package io.landaria.player.Views

import android.graphics.ColorFilter
import android.view.View
import io.landaria.player.Utils.resetColorFilter

fun View.setBackgroundColorFilter(colorFilter: ColorFilter?) {
    if (this is ShadowView) {
        setColorFilter(colorFilter)
    } else if (colorFilter == null) {
        background?.resetColorFilter()
    } else {
        background?.colorFilter = colorFilter
    }
}
