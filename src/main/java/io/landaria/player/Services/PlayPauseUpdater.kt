/*
 * Adapts the six-argument artwork callback into a notification refresh. It passes only the cover,
 * track, duration and colors to the creator, then shows the result.
 */
package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils

class PlayPauseUpdater(val creator: PlayingService.NotificationCreator) : (AbsAudio, Int, Int, Bitmap?, String?, ColorUtils.CoverColors?) -> Unit {
    fun updateNotification(currentAudio: AbsAudio, position: Int, duration: Int, cover: Bitmap?, picturePath: String?, colors: ColorUtils.CoverColors?) {
        // Uses the shorter buildNotification and showNotification forms, without the extra true
        // flag that the foreground path passes.
        creator.showNotification(creator.buildNotification(cover, currentAudio, duration, colors))
    }

    override fun invoke(p1: AbsAudio, p2: Int, p3: Int, p4: Bitmap?, p5: String?, p6: ColorUtils.CoverColors?) {
        updateNotification(p1, p2, p3, p4, p5, p6)
    }
}
