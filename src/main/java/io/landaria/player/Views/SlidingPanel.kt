package io.landaria.player.Views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * A panel of MainActivity that slides up over the screen: collapsed, only its top peekHeight
 * pixels show at the bottom of its parent, and a tap or an upward drag there opens it; expanded,
 * it covers its parent and a downward drag closes it. While isTouchEnabled is false (a list in it
 * is not scrolled to its top) the drag is left to the content.
 */
class SlidingPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var peekHeight = 0
        set(value) {
            field = value
            if (!isExpanded) translationY = collapsedOffset
        }

    var isExpanded = false
        private set

    /**
     * Whether an open panel takes a downward drag from its content.
     */
    var isTouchEnabled = true

    /**
     * Told each time the panel opens (true) or closes (false).
     */
    var onExpandedChanged: ((Boolean) -> Unit)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var startTranslation = 0f
    private var isDragging = false

    private val collapsedOffset: Float
        get() = (height - peekHeight).coerceAtLeast(0).toFloat()

    fun expand() = settle(true)

    fun collapse() = settle(false)

    /**
     * Puts the panel back where its state says, e.g. after its size changed.
     */
    fun reset() {
        animate().cancel()
        translationY = if (isExpanded) 0f else collapsedOffset
    }

    private fun settle(expanded: Boolean) {
        animate().translationY(if (expanded) 0f else collapsedOffset).setDuration(200).start()
        if (expanded != isExpanded) {
            isExpanded = expanded
            onExpandedChanged?.invoke(expanded)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reset()
    }

    /**
     * A collapsed panel takes every touch (its content is only a preview); an open one takes a
     * vertical drag that goes down.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                startTranslation = translationY
                isDragging = false
                return !isExpanded
            }
            MotionEvent.ACTION_MOVE -> if (isExpanded && isTouchEnabled && ev.rawY - downY > touchSlop) {
                isDragging = true
                animate().cancel()
            }
        }
        return isDragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val dy = ev.rawY - downY
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging && Math.abs(dy) > touchSlop) isDragging = true
                if (isDragging) translationY = (startTranslation + dy).coerceIn(0f, collapsedOffset)
            }
            MotionEvent.ACTION_UP -> {
                // A tap opens a collapsed panel; a drag settles on the nearer side.
                if (!isDragging) {
                    if (!isExpanded) expand()
                } else settle(translationY < collapsedOffset / 2)
                isDragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                reset()
                isDragging = false
            }
        }
        return true
    }
}
