/*
 * Dims a window by fading a full-screen overlay view in and out on top of its decor view. The
 * overlay is created on the first request to dim. The `alpha` field records the latest target
 * rather than the view's current alpha, so a new request can cancel an animation that is still
 * running. The view is made visible when a fade starts and hidden once a fade ends fully
 * transparent.
 */
package io.landaria.player.Helpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

class DimOverlay(
        private val mWindow: Window,
        private val backgroundRes: Int
) {
    companion object DimOverlayCompanion
    private var overlay: FrameLayout? = null
    /**
     * Target alpha of the latest request (0 or 1), set before its animation starts.
     */
    private var alpha = 0f


    /**
     * Requires that the overlay already exists, which happens only after setDimmed(true). Before
     * KitKat, bringToFront does not relayout the parent, so the decor view is asked to do it here.
     */
    fun bringToFront() {
        overlay!!.bringToFront()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWindow.decorView.requestLayout()
        }
    }

    /**
     * Asking to undim before any overlay exists does nothing, so no view is added just to stay
     * hidden. A repeated request for the current target starts no new animation.
     */
    fun setDimmed(dimmed: Boolean) {
        if (overlay == null) {
            if (!dimmed) {
                return
            }
            createOverlay()
        }
        val targetAlpha = if (dimmed) 1f else 0f
        if (alpha != targetAlpha) {
            animateAlpha(targetAlpha)
        }
    }


    private fun createOverlay() {
        val context = mWindow.decorView.context

        // Inside apply, `alpha` resolves to the FrameLayout's alpha, not the class field.
        overlay = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(backgroundRes)
            visibility = View.INVISIBLE
            alpha = 0f
            (mWindow.decorView as ViewGroup).addView(this)
        }
    }

    private fun animateAlpha(targetAlpha: Float) {
        alpha = targetAlpha
        val overlay = overlay ?: return
        val animator = ObjectAnimator.ofFloat(overlay, View.ALPHA, targetAlpha)
        // Fading out takes 200 ms and fading in takes 300 ms.
        animator.duration = if (targetAlpha == 0f) 200L else 300L
        // A newer target makes this animation obsolete
        animator.addUpdateListener { animation ->
            if (alpha != targetAlpha) {
                animation.cancel()
            }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) = Unit

            // Cancelling an animator also ends it, so a cancelled fade comes here too. The view is
            // hidden only when it has actually reached 0.
            override fun onAnimationEnd(animation: Animator) {
                if (overlay!!.alpha == 0f) {
                    overlay!!.visibility = View.INVISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) = Unit

            override fun onAnimationStart(animation: Animator) {
                overlay!!.visibility = View.VISIBLE
            }
        })
        animator.start()
    }
}
