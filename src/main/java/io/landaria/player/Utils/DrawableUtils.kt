/*
 * Rounds a drawable's corners by radius. Colors become ContextMenuDialog.createRoundRect shapes
 * and bitmaps become a RoundedBitmapDrawable.
 */
package io.landaria.player.Utils

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import io.landaria.player.Dialogs.ContextMenuDialog

fun Drawable?.roundDrawable(radius: Int, resources: Resources): Drawable? {
    if (radius == 0) return this

    return when (this) {
        is ColorDrawable -> ContextMenuDialog.createRoundRect(this.color, radius, radius, radius, radius)
        is BitmapDrawable -> {
            val res = RoundedBitmapDrawableFactory.create(resources, this.bitmap)
            res.cornerRadius = radius.toFloat()
            res
        }
        else -> ColorDrawable(Color.TRANSPARENT)
    }
}
