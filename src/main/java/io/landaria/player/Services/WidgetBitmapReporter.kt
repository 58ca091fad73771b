/*
 * Works like ReporterGroup, but scales the cover with AbstractWidget.scaleBitmap before forwarding
 * metadata. Every reporter in the group therefore gets the scaled bitmap instead of the original.
 */
package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Widgets.AbstractWidget

class WidgetBitmapReporter(reporters: List<PlayerCallback>) : ReporterGroup(reporters) {
    override fun onAudioMetadata(track: AbsAudio, playPos: Int, playing: Boolean, queueSize: Int, cover: Bitmap?,
                                 picturePath: String?, colors: ColorUtils.CoverColors?) {
        super.onAudioMetadata(track, playPos, playing, queueSize, AbstractWidget.scaleBitmap(cover), picturePath, colors)
    }
}
