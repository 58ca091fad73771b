/*
 * Runs each frame of expandWithRotation: the animated "height" goes into viewHeight's layout
 * params and triggers a relayout, and "grad" sets rotatedView's rotation. Both names must exist in
 * the animator, or the casts fail.
 */
package io.landaria.player.Utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

internal class HeightRotationUpdateListener(private val params: ViewGroup.LayoutParams,
                                            private val viewHeight: View,
                                            private val rotatedView: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        params.height = animation.getAnimatedValue("height") as Int
        viewHeight.requestLayout()
        rotatedView.rotation = animation.getAnimatedValue("grad") as Float
    }
}
