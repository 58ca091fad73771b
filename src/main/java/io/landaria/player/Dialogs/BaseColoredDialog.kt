/*
 * Tints dialogs with the host's theme color: while the view exists it registers with
 * AbsMainActivity as a color filter listener, or it falls back to a filter built from the theme's
 * primary color. Subclasses override onColorFilterChanged to tint their own views and call super
 * for the title.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView

import io.landaria.player.AbsMainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils

abstract class BaseColoredDialog : AbsThemedDialog(), AbsMainActivity.ColorFilterListener {
    private var titleView: TextView? = null
    protected var coloredTheme: Boolean = false
        private set

    override fun onColorFilterChanged(filter: ColorFilter?) {
        titleView?.setTextColor(AbsMainActivity.themeColor)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        coloredTheme = ResourceUtils.resolveBooleanAttr(R.attr.isColoredTheme, context!!)
        // The title is only recolored in dark themes; otherwise titleView stays null and the tint
        // is skipped.
        if (isDarkTheme()) {
            titleView = view.findViewById(R.id.textTitle)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity is AbsMainActivity) {
            absMainActivity.setOnColorFilterListener(this)
            // Applies the current filter right away instead of waiting for a change.
            onColorFilterChanged(AbsMainActivity.colorFilter)
        } else {
            onColorFilterChanged(createColorFilter(context!!))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (activity is AbsMainActivity) {
            absMainActivity.removeColorFilterListener(this)
        }
    }

    companion object {
        /**
         * Reuses the activity's shared filter when one exists, otherwise builds a multiply filter
         * from the theme's primary color.
         */
        fun createColorFilter(context: Context): ColorFilter? {
            return if (AbsMainActivity.colorFilter != null) {
                AbsMainActivity.colorFilter
            } else {
                ColorUtils.createMultiplyFilter(ResourceUtils.resolveColor(R.attr.primaryColor, context))
            }
        }
    }
}
