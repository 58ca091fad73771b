/*
 * Builds the 3x3 widget from widget_3_3_layout. It binds the two info lines, colours, cover, play
 * icon and control clicks, and its settings tap opens WPref3x3Activity. Its bindings match the 3x1
 * widget's, with the same 12sp offsets, and differ only in layout and settings activity.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.landaria.player.Activities.WPref3x3Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R

class Widget3x3 : AbstractWidget() {

    companion object {

        val widgetName = "Widget3x3"
        val widgetType = "MiddleBiggerWidget"

        fun buildViews(context: Context, prefs: WidgetPrefData, audio: AbsAudio, index: Int, size: Int, bitmap: Bitmap?): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_3_3_layout)
                    .apply {
                        bindViews(context, this, audio, prefs, index, size, bitmap)
                        bindPlayButton(this)
                        bindControlClicks(this, context, WPref3x3Activity::class.java)
                    }
        }

        protected fun bindViews(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, bitmap: Bitmap?) {
            bindInfo(context, views, audio, prefs, index, size, 12, 12)
            bindColors(views, prefs)
            bindCover(bitmap, views, prefs.artColor, prefs.coverShow)
        }
    }
}
