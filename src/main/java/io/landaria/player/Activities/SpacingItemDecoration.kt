/*
 * Adds gaps between grid cells. Each row after the first gets spacing on top, and neighbouring
 * columns split the horizontal spacing into halves so the outer edges get none.
 */
package io.landaria.player.Activities

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)

        // Example with spanCount 3 and spacing 5: position 4 is row 1, column 1, so it gets a top
        // gap of 5 and, as a middle column, 2 on each side.
        if (position / spanCount != 0) outRect.top = spacing
        // A single column needs no side spacing.
        if (spanCount < 2) return

        val column = position % spanCount
        if (column == 0) {
            outRect.right = spacing / 2
        }
        if (column == spanCount - 1) {
            outRect.left = spacing / 2
        }
        // Two columns are fully handled above.
        if (spanCount < 3) return
        if (column > 0 && column < spanCount - 1) {
            outRect.right = spacing / 2
            outRect.left = spacing / 2
        }
    }
}
