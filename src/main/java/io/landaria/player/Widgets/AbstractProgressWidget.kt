/*
 * Fills a widget's elapsed time, total time and progress bar from the player held by
 * PlayingService. Widget classes built on this base call bindProgress while they assemble their
 * RemoteViews. The time labels take their bold, italic and font settings from text slot 2, the
 * same slot bindTitle uses to size and colour them.
 */
package io.landaria.player.Widgets

import android.widget.RemoteViews
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.DeviceUtils

abstract class AbstractProgressWidget : AbstractWidget() {

    companion object {

        fun bindProgress(views: RemoteViews, prefs: WidgetPrefData) {
            val progress = PlayingService.player.position
            val duration = PlayingService.player.duration
            views.setCharSequence(R.id.tvCurrentTime, "setText", PlayingService.styleText(prefs.textBold2, prefs.textItalic2, prefs.textFont2,
                    DeviceUtils.formatSeconds(progress)))
            views.setCharSequence(R.id.tvTotalTime, "setText", PlayingService.styleText(prefs.textBold2, prefs.textItalic2, prefs.textFont2,
                    DeviceUtils.formatSeconds(duration)))
            // The bar's maximum is fixed at 2000, and progress is multiplied before dividing so
            // integer division keeps its precision: position 45 of 180 gives 2000 * 45 / 180 =
            // 500. A zero duration shows an empty bar instead of dividing by zero.
            views.setProgressBar(R.id.pbProgress, 2000, if (duration == 0) 0 else 2000 * progress / duration, false)
        }
    }
}
