/*
 * Shows a menu row that pairs an icon with a title, built from attributes and from a layout whose
 * resource is resolved from the theme. While the row is not selected, both the icon and title are
 * drawn at an alpha taken from the theme, and selection raises them to full opacity. Callers can
 * tint the icon, replace the title, or override and reset the title color.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import io.landaria.player.R
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils

class CompoundMenuItem : LinearLayout {

    private val titleItem: TextView
    private val iconView: ImageView
    /**
     * Text colors captured after the optional attribute color is applied, so
     * setTitleItemColor(null) returns to those colors rather than to the layout's.
     */
    private val defaultTextColors: ColorStateList

    private val normalAlpha: Float

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(ResourceUtils.resolveAttributeResourceId(2130771995, context))

        val typedArray = context.obtainStyledAttributes(attrs,
                Styleables.MenuAttrs, 0, 0)

        val title = typedArray.getString(2)

        val iconId = typedArray.getResourceId(0, 0)

        val itemColor = typedArray.getColorStateList(1)

        typedArray.recycle()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(ResourceUtils.resolveAttributeResourceId(2130772210, context), this, true)

        // Both ids must exist in the inflated layout, or !! throws.
        titleItem = findViewById(R.id.textItemMenu)!!
        itemColor?.let { titleItem.setTextColor(it) }
        defaultTextColors = titleItem.textColors
        titleItem.text = title

        iconView = findViewById(R.id.imageItemMenu)!!

        this.iconView.setImageResource(iconId)

        // The unselected alpha comes from a theme fraction and is applied at once, so a new row
        // starts in the unselected look.
        normalAlpha = ResourceUtils.resolveFraction(2130772311, context)

        setItemsAlpha(normalAlpha)
    }

    private fun setItemsAlpha(alpha: Float) {
        titleItem.alpha = alpha
        iconView.alpha = alpha
    }

    /**
     * Runs whenever selection is set on this view or passed down from a parent, so the title and
     * icon alpha follow it.
     */
    override fun dispatchSetSelected(selected: Boolean) {
        super.dispatchSetSelected(selected)
        setItemsAlpha(if (selected) 1f else normalAlpha)
    }

    fun setImageItemColor(colorFilter: ColorFilter?) {
        iconView.colorFilter = colorFilter
    }

    fun setTitle(title: String) {
        titleItem.text = title
    }

    /**
     * Null restores defaultTextColors; any other value becomes a single color for every state.
     */
    fun setTitleItemColor(@ColorInt color: Int?) {
        if (color == null) {
            titleItem.setTextColor(defaultTextColors)
        } else {
            titleItem.setTextColor(color)
        }
    }
}
