package io.landaria.player.Datas

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Class to store the color palette generated from a cover picture
 */
class CoverImageColor {
    @JvmField
    var colors: IntArray? = null
    @JvmField
    var colorCount: IntArray? = null

    fun getColorCount(): Int {
        // Throws if colors was never filled.
        return colors!!.size
    }

    /**
     * Both arrays must be non-null, colors non-empty, and both the same size so their indexes line
     * up.
     */
    private fun hasConsistentColors(): Boolean {
        val colors = this.colors
        val colorCount = this.colorCount
        return colors != null
            && colorCount != null
            && !colors.isEmpty()
            && colorCount.size == colors.size
    }

    /**
     * Groups the opaque pixels by colour with 4 bits per channel; the 16 groups with most pixels
     * give the palette, largest first (each group's mean colour and its pixel count). Big bitmaps
     * are counted on a 100x100 copy.
     */
    private fun fillFrom(bitmap: Bitmap) {
        val image = if (bitmap.width * bitmap.height > 10000) Bitmap.createScaledBitmap(bitmap, 100, 100, false) else bitmap
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        val counts = IntArray(4096)
        val sums = Array(3) { LongArray(4096) }
        for (pixel in pixels) {
            if (Color.alpha(pixel) < 128) continue
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)
            val group = (r shr 4 shl 8) or (g shr 4 shl 4) or (b shr 4)
            counts[group]++
            sums[0][group] += r.toLong()
            sums[1][group] += g.toLong()
            sums[2][group] += b.toLong()
        }
        val top = counts.indices.filter { counts[it] > 0 }.sortedByDescending { counts[it] }.take(16)
        colors = IntArray(top.size) { i ->
            val group = top[i]
            Color.rgb((sums[0][group] / counts[group]).toInt(), (sums[1][group] / counts[group]).toInt(), (sums[2][group] / counts[group]).toInt())
        }
        colorCount = IntArray(top.size) { counts[top[it]] }
    }

    companion object {

        fun fromBitmap(bitmap: Bitmap): CoverImageColor? {
            val color = CoverImageColor()
            color.fillFrom(bitmap)
            // An inconsistent palette yields null rather than a half-filled object.
            if (!color.hasConsistentColors()) {
                return null
            }
            return color
        }
    }

}
