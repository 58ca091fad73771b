/*
 * Builds the 4x2 widget, the fullest layout: shuffle and loop, title, progress row, cover, and
 * four text lines. Besides the two info lines from bindInfo, it fills genreTv and yearTv from text
 * slots 3 and 4. Those slots go through formatAudioText, so line type 11 (list position) works
 * there too. Its settings tap opens WPref4x2Activity.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import android.widget.RemoteViews
import io.landaria.player.Activities.WPref4x2Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R
import io.landaria.player.Services.PlayingService

class Widget4x2 : AbstractProgressWidget() {

    companion object {
        val widgetName = "Widget4x2"
        val widgetType = "SmallBiggerWidget"

        fun buildViews(context: Context, prefs: WidgetPrefData, audio: AbsAudio, index: Int, size: Int, bitmap: Bitmap?): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_4_2_layout).apply {
                bindShuffleLoopClicks(this, context)
                bindLoopButton(this)
                bindShuffleButton(this)
                bindViews(context, this, audio, prefs, index, size, bitmap)
                bindPlayButton(this)
                bindProgress(this, prefs)
                bindControlClicks(this, context, WPref4x2Activity::class.java)
            }
        }

        protected fun bindViews(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, bitmap: Bitmap?) {
            // Info lines add 14sp, and the title and time labels add 8sp.
            bindInfo(context, views, audio, prefs, index, size, 14, 14)
            bindTitle(context, views, audio, prefs, index, size, 8)
            bindColors(views, prefs)
            views.setCharSequence(R.id.genreTv, "setText", PlayingService.styleText(prefs.textBold3, prefs.textItalic3, prefs.textFont3, formatAudioText(prefs.textLine3, audio, size, context, index)))
            views.setCharSequence(R.id.yearTv, "setText", PlayingService.styleText(prefs.textBold4, prefs.textItalic4, prefs.textFont4, formatAudioText(prefs.textLine4, audio, size, context, index)))
            bindCover(bitmap, views, prefs.artColor, prefs.coverShow)
            // The same Jelly Bean guard as bindInfo applies, and slots 3 and 4 also add 14sp.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.genreTv, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize3 + 14).toFloat())
                views.setTextViewTextSize(R.id.yearTv, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize4 + 14).toFloat())
            }
            views.setTextColor(R.id.genreTv, prefs.textColor3)
            views.setTextColor(R.id.yearTv, prefs.textColor4)
            // bindColors leaves loop and shuffle untinted, so they take the icon colour here.
            views.setInt(R.id.ivLoop, "setColorFilter", prefs.icons)
            views.setInt(R.id.ivShuffle, "setColorFilter", prefs.icons)
        }
    }
}
