package io.landaria.player.Helpers

import android.content.Context
import io.landaria.player.App
import io.landaria.player.Widgets.AbstractWidget

object WidgetHelper {
    fun updateWidgetOnly(context: Context) {
        // Widgets refresh only when the artwork callback fires, with the image passed through
        // prepareBitmap first.
        ArtworkHelper.loadTrackArtwork { audio, width, height, image, _ ->
            WidgetUpdater(App.instance, context).updateWidgets(
                audio, height, width, AbstractWidget.prepareBitmap(image)
            )
        }
    }
}
