/*
 * Style screen that passes Widget3x1's widgetName to the shared settings.
 */
package io.landaria.player.Activities

import io.landaria.player.Widgets.Widget3x1

class WPref3x1Activity : WidgetPrefActivity() {
    override val widgetName: String
        get() = Widget3x1.widgetName
}
