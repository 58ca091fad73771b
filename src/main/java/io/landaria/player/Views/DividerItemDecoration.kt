/*
 * Draws the drawable as a horizontal divider under each child except the last, spanning the
 * RecyclerView's width inside its left and right padding and as tall as the drawable's intrinsic
 * height.
 */
package io.landaria.player.Views

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration(private val mDrawable: Drawable) : RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        (0 until (parent.childCount - 1)).forEach {
            val child = parent.getChildAt(it)

            val params = child.layoutParams as RecyclerView.LayoutParams

            val top = child.bottom + params.bottomMargin
            val bottom = top + mDrawable.intrinsicHeight

            mDrawable.setBounds(left, top, right, bottom)
            mDrawable.draw(c)
        }
    }
}
