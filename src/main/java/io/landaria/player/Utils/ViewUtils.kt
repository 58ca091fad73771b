/*
 * Static helpers for view padding, margins and size, 200 ms height animations, text measuring and
 * list scrolling. Each animation builds a ValueAnimator with a named "height" value, and sometimes
 * "grad", and passes the per-frame work to an update listener that writes into the view's own
 * layout params. The scroll helpers either post a ListScrollRunnable or install a
 * ScrollTouchListener and a ScrollListener that share one set of Ref holders.
 */
package io.landaria.player.Utils

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import io.landaria.player.Fragments.AbsListFragment
import kotlin.jvm.internal.Ref

object ViewUtils {
    /**
     * The defaults read the current padding, so named arguments change only those sides. For
     * example, setPadding(v, t = 8) keeps left, right and bottom.
     */
    fun setPadding(v: View, lp: Int = v.paddingLeft, t: Int = v.paddingTop, r: Int = v.paddingRight, b: Int = v.paddingBottom) {
        v.setPadding(lp, t, r, b)
    }

    /**
     * Animates from startHeight, not from the current height. The layout params must be
     * MarginLayoutParams, or the cast below throws. With scaleBottomMargin, the bottom margin
     * shrinks to 0 as the height reaches targetHeight.
     */
    fun animateHeight(viewHeight: View, targetHeight: Int, startHeight: Int, listener: Animator.AnimatorListener?, scaleBottomMargin: Boolean = false) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("height", startHeight, targetHeight))
        animator.duration = 200
        val params = viewHeight.layoutParams as ViewGroup.MarginLayoutParams
        animator.addUpdateListener(HeightMarginUpdateListener(params, scaleBottomMargin, targetHeight, startHeight, viewHeight))
        if (listener != null) {
            animator.addListener(listener)
        }
        animator.start()
    }

    /**
     * Starts from the view's current laid-out height, which is 0 before the first layout. Any type
     * of layout params works here.
     */
    fun animateHeightTo(viewHeight: View, endHeight: Int, listener: Animator.AnimatorListener?) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("height", viewHeight.height, endHeight))
        animator.duration = 200
        val params = viewHeight.layoutParams
        animator.addUpdateListener(HeightUpdateListener(params, viewHeight))
        if (listener != null) {
            animator.addListener(listener)
        }
        animator.start()
    }

    /**
     * Rotation runs from 180 to 0 degrees while the height goes from its current value to
     * endHeight. No listener can be attached.
     */
    fun collapseWithRotation(viewHeight: View, viewGrad: View, endHeight: Int = 0) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("grad", 180f, 0f),
                PropertyValuesHolder.ofInt("height", viewHeight.height, endHeight))
        animator.duration = 200
        val params = viewHeight.layoutParams
        animator.addUpdateListener(HeightRotationCollapseListener(params, viewHeight, viewGrad))
        animator.start()
    }

    /**
     * Rotation runs from 0 to 180 degrees, and the height starts at startHeight rather than at the
     * current height.
     */
    fun expandWithRotation(viewHeight: View, viewGrad: View, endHeight: Int, startHeight: Int = 0) {
        val animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("grad", 0f, 180f),
                PropertyValuesHolder.ofInt("height", startHeight, endHeight))
        animator.duration = 200
        val params = viewHeight.layoutParams
        animator.addUpdateListener(HeightRotationUpdateListener(params, viewHeight, viewGrad))
        animator.start()
    }

    /**
     * The view lower on screen (larger y) becomes VISIBLE and the other INVISIBLE; equal y shows
     * view2. One array is reused, so y1 is read before the second call overwrites it.
     */
    fun showTopOrBottomView(view1: View, view2: View, setView1Visibility: (Int) -> Unit = { view1.visibility = it }, setView2Visibility: (Int) -> Unit = { view2.visibility = it }) {
        val location = IntArray(2)
        view1.getLocationOnScreen(location)
        val y1 = location[1]
        view2.getLocationOnScreen(location)
        val y2 = location[1]
        if (y1 > y2) {
            setView1Visibility.invoke(View.VISIBLE)
            setView2Visibility.invoke(View.INVISIBLE)
        } else {
            setView1Visibility.invoke(View.INVISIBLE)
            setView2Visibility.invoke(View.VISIBLE)
        }
    }

    /**
     * A null argument leaves that margin as it is. Nothing happens when view is null or its params
     * carry no margins.
     */
    fun setMargins(view: View?, left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
        if (view != null) {
            val param = view.layoutParams
            (param as? ViewGroup.MarginLayoutParams)?.let {
                top?.run { it.topMargin = this }
                right?.run { it.rightMargin = this }
                left?.run { it.leftMargin = this }
                bottom?.run { it.bottomMargin = this }
                view.requestLayout()
            }
        }
    }

    /**
     * Returns null for null or blank text. Only text size and anti-aliasing are set on the paint,
     * with spacing multiplier 1, extra spacing 0 and font padding included.
     */
    fun createStaticLayout(tv: TextView, width: Int): StaticLayout? {
        return tv.text?.run {
            if (isNotBlank()) {
                val paint = TextPaint()
                paint.isAntiAlias = true
                paint.textSize = tv.textSize
                StaticLayout(tv.text.toString(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true)
            } else {
                null
            }
        }
    }

    /**
     * Does nothing when the view has no parent or its parent is not a ViewGroup.
     */
    fun removeFromParent(view: View) {
        val parent = view.parent
        if (parent is ViewGroup) {
            parent.removeView(view)
        }
    }

    /**
     * Adds to the current margin, so repeated calls accumulate and a negative value reduces it.
     */
    fun addTopMargin(view: View?, value: Int) {
        if (view != null) {
            val lp = view.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.topMargin += value
                view.requestLayout()
            }
        }
    }

    /**
     * Returns early when both sizes already match, so no layout is requested. Otherwise,
     * reassigning layoutParams makes the view lay out again.
     */
    fun setSize(view: View, width: Int, height: Int) {
        var lp = view.layoutParams
        if (lp == null) {
            lp = ViewGroup.LayoutParams(width, height)
        } else {
            if (lp.height == height && lp.width == width) {
                return
            }
            lp.height = height
            lp.width = width
        }
        view.layoutParams = lp
    }

    /**
     * Posted, so the scroll runs on the list's thread after work already in its queue.
     */
    fun scrollListBy(listView: AbsListView, y: Int) {
        listView.post(ListScrollRunnable(listView, y))
    }

    /**
     * The holders start with -1 meaning "no baseline" and with the scroll state idle. Both
     * listeners replace any that were set on lv before.
     */
    fun setScrollListener(lv: AbsListView, fragment: AbsListFragment<*, *, *>, onTouchScrollListener: (isDown: Boolean, offset: Int?, setListener: Boolean) -> Unit) {
        val lastFirstVisibleItem = Ref.IntRef().apply { element = -1 }
        val lastTop = Ref.ObjectRef<Int?>().apply { element = null }
        val lastHeight = Ref.ObjectRef<Int?>().apply { element = null }
        val lastScrollState = Ref.ObjectRef<Int?>().apply { element = AbsListView.OnScrollListener.SCROLL_STATE_IDLE }
        val isUserTouch = Ref.BooleanRef().apply { element = false }
        lv.setOnTouchListener(ScrollTouchListener(isUserTouch))
        lv.setOnScrollListener(ScrollListener(lv, lastFirstVisibleItem, lastTop, lastHeight, lastScrollState, isUserTouch, fragment, onTouchScrollListener))
    }

    /**
     * Without params, creates AbsListView.LayoutParams with MATCH_PARENT width. Changing existing
     * params does not request a layout, so the new height applies at the next layout pass.
     */
    fun setHeight(view: View?, height: Int) {
        view ?: return
        val lp = view.layoutParams
        if (lp == null) {
            view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        } else if (lp.height != height) {
            lp.height = height
        }
    }

    /**
     * The deltas are added to the current padding; negative values subtract.
     */
    fun addPadding(view: View?, left: Int, top: Int, right: Int, bottom: Int) {
        if (view != null) {
            view.setPadding(view.paddingLeft + left, view.paddingTop + top, view.paddingRight + right, view.paddingBottom + bottom)
        }
    }

    fun addPaddingTop(view: View?, pt: Int) {
        if (view != null) {
            view.setPadding(view.paddingLeft, view.paddingTop + pt, view.paddingRight, view.paddingBottom)
        }
    }
}
