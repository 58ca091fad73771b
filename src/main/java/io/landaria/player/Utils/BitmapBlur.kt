/*
 * Blurs a bitmap into a new bitmap, first shrinking large sources to a fixed square size so the
 * blur works on fewer pixels. The blur uses RenderScript's intrinsic when the platform version,
 * the caller's flag and the radius allow it, and otherwise uses a three-pass iterative box blur.
 * One RenderScript failure sets a shared flag, and after that every later call in the process goes
 * straight to the box blur.
 */
package io.landaria.player.Utils

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.facebook.imagepipeline.nativecode.NativeBlurFilter
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger

object BitmapBlur {
    /**
     * Side limit in pixels, taken from 160 dp at the current density.
     */
    private var maxBitmapSize = ResourceUtils.dpToPxInt(160)

    /**
     * Set when a RenderScript blur throws and never reset, so the fallback is permanent for the
     * process.
     */
    private var renderScriptFailed = false

    fun blur(sentBitmap: Bitmap, radius: Int, useRenderScript: Boolean = true): Bitmap {
        val width = sentBitmap.width
        val height = sentBitmap.height
        val allowedSize = maxBitmapSize

        val isBigger = !(width <= allowedSize && height <= allowedSize)

        AppLogger.warn("fastblur call, isBigger = $isBigger radius = $radius")

        // Oversized sources are scaled to allowedSize by allowedSize whatever their aspect ratio,
        // so a 640x320 source also becomes a square. Smaller sources are copied as mutable, so the
        // in-place blur below never writes into sentBitmap.
        val bitmap: Bitmap = if (isBigger) {
            Bitmap.createScaledBitmap(sentBitmap, allowedSize, allowedSize, false)
        } else {
            sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)
        }

        // RenderScript's blur intrinsic accepts radii only up to 25, so larger radii always take
        // the box blur.
        if (Build.VERSION.SDK_INT > 17 && useRenderScript && !renderScriptFailed && radius <= 25) {
            try {
                renderScriptBlur(bitmap, radius)
            } catch (e: Throwable) {
                AppLogger.logException(e)
                renderScriptFailed = true
                // The bitmap may already hold part of a RenderScript pass when it throws, and the
                // box blur then runs over whatever it holds.
                NativeBlurFilter.iterativeBoxBlur(bitmap, 3, radius)
            }
        } else {
            NativeBlurFilter.iterativeBoxBlur(bitmap, 3, radius)
        }

        return bitmap
    }

    /**
     * Blurs in place: the bitmap is copied into an input allocation, the intrinsic writes into a
     * second allocation of the same type, and the result is copied back into the same bitmap. U8_4
     * means four bytes per pixel. The finally block destroys the context even when a step throws,
     * but the allocations and the script are destroyed only on success.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun renderScriptBlur(bitmap: Bitmap, radius: Int) {

        val rs = RenderScript.create(App.instance)
        try {
            rs.messageHandler = RenderScript.RSMessageHandler()
            val input = Allocation.createFromBitmap(
                rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT)
            val output = Allocation.createTyped(rs, input.type)
            val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

            script.setRadius(radius.toFloat())
            script.setInput(input)
            script.forEach(output)
            output.copyTo(bitmap)

            input.destroy()
            output.destroy()
            script.destroy()
        } finally {
            rs?.destroy()
        }
    }
}
