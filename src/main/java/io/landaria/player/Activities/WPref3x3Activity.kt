/*
 * Widget settings screen for Widget3x3. It reuses the base buttons but hides checkCover while
 * keeping its space in the layout.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.Widgets.Widget3x3

class WPref3x3Activity : WidgetPrefActivity() {
    override val widgetName: String
        get() = Widget3x3.widgetName


    override fun initButtons(view: View) {
        super.initButtons(view)
        checkCover.visibility = View.INVISIBLE
    }


}
