/*
 * Builds 300 ms animators that move the top content offset from one value to another.
 */
package io.landaria.player

import android.animation.ObjectAnimator
import android.animation.ValueAnimator

class TopContentOffsetAnimatorFactory(
    private val changeActionBarOffset: TopContentOffsetUpdater
) : (Int, Int) -> ValueAnimator {

    override fun invoke(from: Int, to: Int): ValueAnimator {
        return createOffsetAnimator(from, to)
    }

    fun createOffsetAnimator(from: Int, to: Int): ValueAnimator {
        val animator = ObjectAnimator.ofFloat(0f, 1f)
        animator.duration = 300L
        val delta = to - from
        // The offset is from plus the fraction times delta, truncated: from 0 to 100 at fraction
        // 0.5 gives 50. Passing true keeps updateTopOffset from cancelling the running animator.
        animator.addUpdateListener { valueAnimator -> changeActionBarOffset.updateTopOffset((from + valueAnimator.animatedFraction * delta).toInt(), true) }
        return animator
    }
}
