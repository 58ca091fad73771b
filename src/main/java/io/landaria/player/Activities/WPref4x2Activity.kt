/*
 * Style screen that passes Widget4x2's widgetName to the shared settings.
 */
package io.landaria.player.Activities

import io.landaria.player.Widgets.Widget4x2

class WPref4x2Activity : WidgetPrefActivity() {
    override val widgetName: String
        get() = Widget4x2.widgetName
}
