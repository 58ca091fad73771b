/*
 * Fresco controller listener that ignores successful image loads and prints a failed load's
 * throwable via printDebug.
 */
package io.landaria.player.Activities

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import io.landaria.player.Utils.printDebug

internal class ImageLoadListener : BaseControllerListener<ImageInfo>() {
    override fun onFinalImageSet(identifier: String?, imageInfo: ImageInfo?, anim: Animatable?) {
    }

    override fun onFailure(id: String?, throwable: Throwable?) {
        // A null throwable prints nothing.
        throwable?.printDebug()
    }
}
