/*
 * A FrameLayout that takes a background drawable and a shadow drawable from XML attributes. The
 * shadow becomes the background of a full-size child View, and setColorFilter applies or clears
 * one color filter on both drawables together.
 */
package io.landaria.player.Views

import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.landaria.player.R
import io.landaria.player.Utils.resetColorFilter

class ShadowView : FrameLayout {

    /**
     * Child holding the shadow drawable; stays null when no shadow attribute is given.
     */
    private var shadowView: View? = null

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            context.obtainStyledAttributes(attrs, R.styleable.ShadowView).apply {
                try {
                    // Attributes are read by position: the first is the background, the second the
                    // shadow.
                    val backgroundDrawable = getDrawable(0)
                    val shadow = getDrawable(1)
                    if (backgroundDrawable != null)
                        background = backgroundDrawable
                    shadow?.run {
                        val view = View(context)
                        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        // Lets a stateful shadow drawable follow the frame's pressed and other
                        // states.
                        view.isDuplicateParentStateEnabled = true
                        view.background = this
                        // Added during construction, before any children that XML inflation adds
                        // later, so those children draw above the shadow.
                        addView(view)
                        shadowView = view
                    }
                    recycle()
                } catch (e: Exception) {
                    recycle()
                }
            }
        }
    }

    /**
     * A null filter resets both drawables through resetColorFilter; otherwise both get the same
     * filter.
     */
    fun setColorFilter(colorFilter: ColorFilter?) {
        if (colorFilter != null) {
            background?.colorFilter = colorFilter
            shadowView?.apply { background?.colorFilter = colorFilter }
        } else {
            background?.resetColorFilter()
            shadowView?.apply { background?.resetColorFilter() }
        }
    }
}
