package io.landaria.player.Utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

internal class HeightMarginUpdateListener(private val params: ViewGroup.MarginLayoutParams,
                                          private val scaleBottomMargin: Boolean,
                                          private val targetHeight: Int,
                                          private val startHeight: Int,
                                          private val view: View) : ValueAnimator.AnimatorUpdateListener {
    private val startBottomMargin = params.bottomMargin

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val height1 = animation.getAnimatedValue("height") as Int
        params.height = height1
        if (scaleBottomMargin && targetHeight != startHeight) {
            // Each frame scales the margin the view started with. It reaches 0
            // once the height equals targetHeight. For example, with start 0, target 100 and
            // margin 20, at height 50 the margin becomes 20*50/100 = 10.
            params.bottomMargin = startBottomMargin * (targetHeight - height1) / (targetHeight - startHeight)
        }
        // Changing the params alone does not lay the view out again.
        view.requestLayout()
    }
}
