/*
 * Builds the 4x1_2 widget with shuffle and loop buttons, a title, two info lines, cover and
 * controls. It extends the plain base and never calls bindProgress, so the time labels get only
 * the size and colour that bindTitle sets. Loop and shuffle are tinted here; settings opens
 * WPref4x1_2Activity.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.landaria.player.Activities.WPref4x1_2Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R

class Widget4x1_2 : AbstractWidget() {

    companion object {
        val widgetName = "Widget4x1_2"
        val widgetType = "SmallPrwWidget"

        fun buildViews(context: Context, prefs: WidgetPrefData, audio: AbsAudio, index: Int, size: Int, bitmap: Bitmap?): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_4_1_2_layout).apply {
                bindShuffleLoopClicks(this, context)
                bindLoopButton(this)
                bindShuffleButton(this)
                bindViews(context, this, audio, prefs, index, size, bitmap)
                bindPlayButton(this)
                bindControlClicks(this, context, WPref4x1_2Activity::class.java)
            }
        }

        protected fun bindViews(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, bitmap: Bitmap?) {
            // Info lines add 12sp and the title 7sp, one point smaller than the 4x1_1 widget's
            // info lines.
            bindInfo(context, views, audio, prefs, index, size, 12, 12)
            bindTitle(context, views, audio, prefs, index, size, 7)
            bindColors(views, prefs)
            bindCover(bitmap, views, prefs.artColor, prefs.coverShow)
            views.setInt(R.id.ivLoop, "setColorFilter", prefs.icons)
            views.setInt(R.id.ivShuffle, "setColorFilter", prefs.icons)
        }
    }
}
