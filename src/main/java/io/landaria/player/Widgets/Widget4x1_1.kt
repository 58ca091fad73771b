/*
 * Builds the 4x1_1 widget, which adds shuffle and loop buttons, a title line and a progress row to
 * the basic controls. Because it extends the progress base, it fills the time labels and bar from
 * the player. Loop and shuffle are tinted here because bindColors only tints next, play and
 * previous. Its settings tap opens WPref4x1_1Activity.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.landaria.player.Activities.WPref4x1_1Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R

class Widget4x1_1 : AbstractProgressWidget() {

    companion object {
        val widgetName = "Widget4x1_1"
        val widgetType = "SmallWidget"

        fun buildViews(context: Context, prefs: WidgetPrefData, audio: AbsAudio, index: Int, size: Int, bitmap: Bitmap?): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_4_1_1_layout).apply {
                bindShuffleLoopClicks(this, context)
                bindLoopButton(this)
                bindShuffleButton(this)
                bindViews(context, this, audio, prefs, index, size, bitmap)
                bindPlayButton(this)
                bindProgress(this, prefs)
                bindControlClicks(this, context, WPref4x1_1Activity::class.java)
            }
        }

        protected fun bindViews(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, bitmap: Bitmap?) {
            // Info lines add 13sp, and the title and time labels add 7sp to their stored sizes.
            bindInfo(context, views, audio, prefs, index, size, 13, 13)
            bindTitle(context, views, audio, prefs, index, size, 7)
            bindColors(views, prefs)
            bindCover(bitmap, views, prefs.artColor, prefs.coverShow)
            views.setInt(R.id.ivLoop, "setColorFilter", prefs.icons)
            views.setInt(R.id.ivShuffle, "setColorFilter", prefs.icons)
        }
    }
}
