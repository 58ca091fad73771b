/*
 * Refreshes widgets by calling loadTrackArtwork and handing the audio, dimensions and scaled image
 * it supplies to a new WidgetUpdater.
 */
package io.landaria.player.Helpers

import android.content.Context
import io.landaria.player.App
import io.landaria.player.Widgets.AbstractWidget

object WidgetHelper {
    fun updateWidgetOnly(context: Context) {
        loadTrackArtwork { audio, width, height, image, _ ->
            WidgetUpdater(App.preferences, context).updateWidgets(
                audio, height, width, AbstractWidget.scaleBitmap(image)
            )
        }
    }
}
