/*
 * Style screen that passes Widget4x1_2's widgetName to the shared settings.
 */
package io.landaria.player.Activities

import io.landaria.player.Widgets.Widget4x1_2

class WPref4x1_2Activity : WidgetPrefActivity() {
    override val widgetName: String
        get() = Widget4x1_2.widgetName
}
