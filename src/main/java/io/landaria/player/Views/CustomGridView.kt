/*
 * Emulates view clip bounds below API 18 (JELLY_BEAN_MR2) by storing a rectangle and clipping the
 * canvas before drawing; from API 18 on, both accessors defer to GridView.
 */
package io.landaria.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.GridView
import kotlin.math.max
import kotlin.math.min

class CustomGridView : GridView {

    private var clipRect: Rect? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun draw(canvas: Canvas) {
        // Clipping before super.draw limits the background and every child alike.
        if (clipRect != null) canvas.clipRect(clipRect!!)
        super.draw(canvas)
    }

    override fun getClipBounds(): Rect? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            super.getClipBounds()
        else
            clipRect?.let { Rect(it) }
    }

    override fun setClipBounds(clipBounds: Rect?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.setClipBounds(clipBounds)
            return
        }

        if (clipBounds != this.clipRect) {
            // Redraws the union of old and new bounds, e.g. (0,0,100,50) and (20,10,150,40) give
            // (0,0,150,50); if either side is null the whole view is redrawn.
            if (clipBounds != null && clipRect != null) {
                val left = min(clipBounds.left, clipRect!!.left)
                val top = min(clipBounds.top, clipRect!!.top)
                val right = max(clipBounds.right, clipRect!!.right)
                val bottom = max(clipBounds.bottom, clipRect!!.bottom)
                invalidate(left, top, right, bottom)
            } else {
                invalidate()
            }
            // Keeps a copy, so later edits to the caller's Rect do not move the clip.
            this.clipRect = if (clipBounds != null) Rect(clipBounds) else clipBounds
        }
    }
}
