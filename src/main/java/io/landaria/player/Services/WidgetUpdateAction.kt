/*
 * When a current audio exists, loads its cover and passes track, duration, position and scaled
 * cover to the widget updater. With no current audio, it does nothing.
 */
package io.landaria.player.Services

import io.landaria.player.Widgets.AbstractWidget

class WidgetUpdateAction(val service: PlayingService) : () -> Unit {
    override fun invoke() {
        applyWidgetUpdate()
    }

    fun applyWidgetUpdate() {
        PlayingService.currentAudio?.let {
            service.loadCover(it) { absAudio, position, duration, cover, _, _ ->
                service.getWidgetUpdater().updateWidgets(absAudio, duration, position, AbstractWidget.scaleBitmap(cover))
            }
        }
    }

}
