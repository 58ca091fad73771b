/*
 * Builds the 3x1 widget from widget_3_1_layout: two info lines, background and icon colours,
 * cover, play icon and control clicks. Its settings tap opens WPref3x1Activity. It binds no title,
 * progress, shuffle or loop.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.landaria.player.Activities.WPref3x1Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R

class Widget3x1 : AbstractWidget() {
    companion object {
        val widgetName = "Widget3x1"
        val widgetType = "MiddleWidget"

        fun buildViews(context: Context, prefs: WidgetPrefData, audio: AbsAudio, index: Int, size: Int, bitmap: Bitmap?): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_3_1_layout).apply {
                bindViews(context, this, audio, prefs, index, size, bitmap)
                bindPlayButton(this)
                bindControlClicks(this, context, WPref3x1Activity::class.java)
            }
        }

        protected fun bindViews(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, bitmap: Bitmap?) {
            // Both info lines add 12sp to their stored sizes.
            bindInfo(context, views, audio, prefs, index, size, 12, 12)
            bindColors(views, prefs)
            bindCover(bitmap, views, prefs.artColor, prefs.coverShow)
        }
    }
}
