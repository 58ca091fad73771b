/*
 * Extracts the Bitmap from a Fresco image reference by casting its image to CloseableBitmap, so
 * non-bitmap images throw.
 */
package io.landaria.player.Datas.models

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

fun CloseableReference<CloseableImage>.getBitmap(): Bitmap {
    val closeableBitmap = this.get() as CloseableBitmap
    return closeableBitmap.underlyingBitmap
}
