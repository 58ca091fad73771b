/*
 * Each frame, copies the animator's Int "height" into the view's layout params and requests a
 * layout so the new height is measured. animateHeightTo installs it.
 */
package io.landaria.player.Utils

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

internal class HeightUpdateListener(private val params: ViewGroup.LayoutParams,
                                    private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        params.height = animation.getAnimatedValue("height") as Int
        view.requestLayout()
    }
}
