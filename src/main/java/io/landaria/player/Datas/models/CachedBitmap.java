/*
 * Pairs a Fresco reference to a decoded image with an integer index and pulls the Bitmap out of
 * that reference only when getBitmap is called.
 */
package io.landaria.player.Datas.models;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.CloseableImage;

public final class CachedBitmap {
    /**
     * Index this entry was created with, returned unchanged by getIndex.
     */
    private final int index;
    private final CloseableReference<CloseableImage> reference;

    public CachedBitmap(CloseableReference<CloseableImage> reference, int index, String key) {
        this.reference = reference;
        this.index = index;
    }

    public final Bitmap getBitmap() {
        Bitmap bitmap;
        // A null reference gives a null bitmap without calling FrescoBitmapKt.getBitmap; nothing
        // in this class closes the reference it holds.
        if (this.reference != null) {
            bitmap = FrescoBitmapKt.getBitmap(this.reference);
        } else {
            bitmap = null;
        }

        return bitmap;
    }

    public final int getIndex() {
        return this.index;
    }

    public final CloseableReference<CloseableImage> getReference() {
        return this.reference;
    }
}
