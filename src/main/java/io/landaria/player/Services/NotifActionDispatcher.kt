/*
 * Runs a notification action. On Android O and later, when the service is not in the background,
 * it first loads the track artwork. If the queue is empty or a restore is pending, it sets
 * wentForeground, shows a foreground notification built with the artwork, and runs the action.
 * Otherwise it calls onWasFine instead, and the action is not run.
 */
package io.landaria.player.Services

import android.os.Build
import io.landaria.player.Helpers.loadTrackArtwork
import kotlin.jvm.internal.Ref

class NotifActionDispatcher(val service: PlayingService,
                            val wentForeground: Ref.BooleanRef,
                            val onWasFine: () -> Unit)
    : Function1<() -> Unit, Unit> {
    override fun invoke(action: () -> Unit) {
        if (!PlayingService.isInBackground() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            loadTrackArtwork { currentAudio, position, duration, cover, colors ->
                if (PlayingService.audios.size() == 0 || service.restoreStateObservable != null) {
                    wentForeground.element = true
                    service.notifCreator.showNotification(service.notifCreator.buildNotification(cover, currentAudio, duration, colors, true), true)
                    action()
                    return@loadTrackArtwork
                }
                onWasFine()
            }
        } else {
            action()
        }
    }
}
