/*
 * Draws an equalizer effect toggle, an icon and a title in a frame, whose look follows the
 * selected state. setSelected tints the background when a theme attribute enables it. It swaps the
 * title and icon to the theme color when active colors were captured at construction.
 * onColorFilterChanged re-applies those colors when the accent changes while the toggle is
 * selected.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils

class CompoundEqualizerToggle : FrameLayout, AbsMainActivity.ColorFilterListener {

    private val iconView: ImageView
    private val titleView: TextView
    // Whether the background is tinted with the accent filter while selected
    private var tintBackground = ResourceUtils.resolveBooleanAttr(2130772556, context)
    /**
     * Title colors used for the deselected state. They are null unless the context is an
     * EqualizerActivity whose updateVisuals returns true; while null, setSelected and
     * onColorFilterChanged never recolor the title or icon.
     */
    private val activeTextColors: ColorStateList?

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Acts only while the toggle is selected, because an unselected toggle keeps its default title
     * and icon colors.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        if (activeTextColors != null && isSelected) {
            titleView.setTextColor(AbsMainActivity.themeColor)
            iconView.colorFilter = filter
        }
    }

    /**
     * The background tint and the text and icon colors are switched independently, each under its
     * own flag.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        if (tintBackground) {
            background.colorFilter = if (selected) AbsMainActivity.colorFilter else null
        }

        if (activeTextColors != null) {
            if (selected) {
                titleView.setTextColor(AbsMainActivity.themeColor)
                iconView.colorFilter = AbsMainActivity.colorFilter
            } else {
                titleView.setTextColor(activeTextColors)
                iconView.colorFilter = null
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The background is set before anything else so that setSelected has a drawable to tint.
        setBackgroundResource(ResourceUtils.resolveAttributeResourceId(2130772137, context))

        val attributesArray = context.obtainStyledAttributes(attrs, Styleables.CompoundEqualizerToggle, 0, 0)
        val title = attributesArray.getString(0)

        attributesArray.recycle()

        // Inflates into this frame, so the findViewById calls below search the inflated children.
        LayoutInflater.from(context).inflate(2130903109, this, true)

        iconView = findViewById(R.id.imageEffectToggle)!!
        titleView = findViewById(R.id.textEffectTitle)!!

        titleView.text = title

        // Active coloring depends on the hosting activity. Any other context leaves the title and
        // icon colors fixed.
        if (context is EqualizerActivity) {
            activeTextColors = if (context.updateVisuals()) titleView.textColors else null
        } else {
            activeTextColors = null
            AppLogger.info("WHAT THE FUCK, WHERE IS EqualizerActivity? for getting attrButtonActiveColored")
        }

    }
}
