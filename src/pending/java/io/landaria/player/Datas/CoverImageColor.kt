package io.landaria.player.Datas

import android.graphics.Bitmap
import io.landaria.player.MainActivity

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

    companion object {

        fun fromBitmap(bitmap: Bitmap): CoverImageColor? {
            val color = CoverImageColor()
            MainActivity.fillCoverColor(bitmap, color)
            // An inconsistent palette yields null rather than a half-filled object.
            if (!color.hasConsistentColors()) {
                return null
            }
            return color
        }
    }

}
