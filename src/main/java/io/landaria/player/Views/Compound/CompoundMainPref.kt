/*
 * Provides an expandable settings section header with an icon and a title taken from attributes,
 * and recolors it with the activity's shared color filter and theme color. Three theme flags read
 * at construction decide what gets tinted: the base row, the icon, and, while expanded, the arrow,
 * icon and title. toggle applies or clears the expanded highlight. setColorFilter passes the
 * filter on to each child of linearContainer that implements AbsMainActivity.ColorFilterListener.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.widget.LinearLayout
import io.landaria.player.AbsMainActivity
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils

class CompoundMainPref @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0
) : CompoundExpandable(context, attrs, defStyleAttr) {

    /**
     * The title color from the layout, captured before any tint so that collapsing can restore it.
     */
    private val defaultTitleColor: Int
    private val colorFilterEnabled: Boolean

    /**
     * Whether the expanded state highlights the arrow, icon and title; its theme default is the
     * opposite of colorFilterEnabled.
     */
    internal var attrFilterToText: Boolean

    private var filterIconEnabled: Boolean

    init {
        setDividerPadding(ResourceUtils.dpToPxInt(8))
        if (ResourceUtils.resolveBooleanAttr(2130772568, context)) {
            // Adds a divider before the first child on top of whatever divider mode the container
            // already has.
            linearContainer.showDividers = linearContainer.showDividers or LinearLayout.SHOW_DIVIDER_BEGINNING
        }

        val typedArray = context.obtainStyledAttributes(attrs,
                Styleables.SettingsMainAttrs, 0, 0)

        val title = typedArray.getString(1)
        val iconId = typedArray.getResourceId(0, 0)
        typedArray.recycle()

        // An icon resource of 0 leaves the layout's icon unchanged.
        if (iconId != 0) {
            imageIcon.setImageResource(iconId)
        }
        textTitle.text = title
        defaultTitleColor = textTitle.currentTextColor

        colorFilterEnabled = ResourceUtils.resolveBooleanAttr(2130772023, context)
        attrFilterToText = ResourceUtils.resolveBooleanAttr(2130772425, context, !colorFilterEnabled)
        filterIconEnabled = ResourceUtils.resolveBooleanAttr(2130772564, context)
    }

    override fun toggle() {
        super.toggle()

        // Runs after super.toggle(), so isExpanded already holds the new state.
        if (attrFilterToText) {
            if (isExpanded) {
                imageArrow.setColorFilter(AbsMainActivity.colorFilter)
                imageIcon.setColorFilter(AbsMainActivity.colorFilter)
                textTitle.setTextColor(AbsMainActivity.themeColor)
            } else {
                imageArrow.colorFilter = null
                imageIcon.colorFilter = null
                textTitle.setTextColor(defaultTitleColor)
            }
        }
    }

    override val layoutId: Int
        get() = 2130903111

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (colorFilterEnabled) {
            super.setColorFilter(colorFilter)
        }
        if (filterIconEnabled) {
            imageIcon.colorFilter = colorFilter
        }
        // While the header is expanded and the highlight is on, the new filter replaces the one
        // that toggle applied.
        if (attrFilterToText && isExpanded) {
            setColorFilterExpanded(colorFilter)
        }

        // Only direct children of linearContainer are notified.
        for (i in 0 until linearContainer.childCount) {
            val child = linearContainer.getChildAt(i)
            if (child is AbsMainActivity.ColorFilterListener) {
                child.onColorFilterChanged(colorFilter)
            }
        }
    }

    protected fun setColorFilterExpanded(colorFilter: ColorFilter?) {
        imageArrow.colorFilter = colorFilter
        imageIcon.colorFilter = colorFilter
        textTitle.setTextColor(AbsMainActivity.themeColor)
    }

}
