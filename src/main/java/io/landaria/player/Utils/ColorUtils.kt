/*
 * Derives colors for cover art and tints. extractCoverColors reads a palette from CoverImageColor
 * and passes the dominant color, plus up to four other colors with their counts, to
 * selectBestColor for a background. It then picks a text color by how far its luminance is from
 * the background's. Both steps share the luminance, HSV, multiply and shade helpers. The other
 * members build color filters, blend or re-alpha ARGB ints, and set corner radii on a Fresco view,
 * without shared state.
 */
package io.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import io.landaria.player.Datas.CoverImageColor
import io.landaria.player.MainActivity
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

object ColorUtils {
    /**
     * Returns a background for primaryColor. With no palette it starts from primaryColor itself.
     * With a palette it starts from the best-scoring candidate, or from the one whose luminance
     * differs most if none qualifies. It then darkens, brightens or swaps in white when the
     * contrast stays low. counts must be non-null whenever palette is non-empty.
     */
    private fun selectBestColor(
        primaryColor: Int,
        palette: IntArray? = null,
        counts: IntArray? = null
    ): Int {
        val primaryBrightness = luminance(primaryColor)
        val primaryHue = toHsv(primaryColor)[0]
        var backgroundColor = primaryColor
        if (palette != null && palette.isNotEmpty()) {
            var maxV = 0f
            var bestBrightnessColoIndex = 0
            var colorMaxBrightColoIndex = 0
            var bestScoreColorIndex = 0
            for ((colorIndex, color) in palette.withIndex()) {
                val brightness = luminance(color)
                val hsv = toHsv(color)
                val hue = hsv[0]
                val saturation = hsv[1]
                val value = hsv[2]
                var hueDiff = abs(hue - primaryHue)
                // Hue is an angle, so the difference wraps: 350 and 10 give 340, folded to 20.
                if (hueDiff > 180) {
                    hueDiff = 360 - hueDiff
                }
                val contrast = abs(brightness - primaryBrightness)
                // colorMaxBrightColoIndex holds the largest contrast seen so far, not an index;
                // ties keep the earlier color.
                if (colorMaxBrightColoIndex < contrast) {
                    colorMaxBrightColoIndex = contrast
                    bestBrightnessColoIndex = colorIndex
                }
                // Candidates darker than 300 score 0 and never win. The counts term is integer
                // division, so it adds 1 for the first candidate and for any count at least
                // counts[0], and 0 otherwise.
                val result = if (brightness < 300) 0f else 0.1f * saturation + 0.2f * value + 0.2f * hue / 360 + counts!![colorIndex] / counts[0]
                // Luminance is never negative, so the last clause needs a candidate brighter than
                // the primary. Combined with the third clause, a candidate can only win while
                // primaryBrightness is below 550.
                if (maxV < result && (primaryBrightness < 300 || hueDiff > 40) && (550 > primaryBrightness || primaryBrightness > brightness) && (brightness < 0 || primaryBrightness < brightness)) {
                    maxV = result
                    bestScoreColorIndex = colorIndex
                }
            }
            // maxV stays 0 when no candidate passed, so the highest-contrast color is used, or
            // palette[0] if every contrast was 0.
            val index = if (maxV != 0f) bestScoreColorIndex else bestBrightnessColoIndex
            backgroundColor = palette[index]
        }
        if (abs(primaryBrightness - luminance(backgroundColor)) < 550 || primaryBrightness !in 300..800) {
            backgroundColor = when {
                // A bright primary darkens the background: at 900 the coefficient is 0.585,
                // leaving each channel at 41.5%.
                primaryBrightness >= 800 -> multiplyColor(backgroundColor, primaryBrightness.toFloat() / 1000 * 0.65f)
                else -> {
                    // The HSV value is scaled by 2.6 - 1.6 * primaryBrightness / 800, e.g. 1.8 at
                    // 400, capped at 1.
                    backgroundColor = shadeColor(backgroundColor, primaryBrightness.toFloat() / 800, 1.6f)
                    if (abs(luminance(backgroundColor) - primaryBrightness) < 450) {
                        // -1 is opaque white.
                        backgroundColor = -1
                    }
                    backgroundColor
                }
            }
        }
        return backgroundColor
    }

    private fun toHsv(color: Int): FloatArray {
        val result = FloatArray(3)
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), result)
        return result
    }

    /**
     * Perceived brightness of the given color, from 0 to 1000.
     */
    private fun luminance(color: Int): Int {
        val rgb = color.toRgbArray()
        // The weights sum to 1000, so white gives 1000 and black 0; integer division truncates.
        return ((rgb[0] * 299) + (rgb[1] * 587) + (rgb[2] * 114)) / 255
    }

    /**
     * Multiply the color using a variable amount
     * @param baseColor The color to mutiply
     * @param coefficient An amount between 0 and 1 where 0 represents
     * no multiplying.
     * @return Multiplied color
     */
    fun multiplyColor(baseColor: Int, coefficient: Float): Int {
        val rgb = baseColor.toRgbArray()
        scaleChannels(rgb, coefficient)
        // Color.rgb drops the input alpha and returns an opaque color. Coefficient 0.15 turns a
        // channel of 200 into 170.
        return Color.rgb(rgb[0], rgb[1], rgb[2])
    }

    /**
     * Scale the HSV value of the color by (1 + amp - amp * coefficient), capped at 1.
     * @param baseColor The color to shade
     * @param coefficient 1 leaves the color unchanged, lower values brighten it.
     * @return Shaded color
     */
    fun shadeColor(baseColor: Int, coefficient: Float, amp: Float): Int {
        val result = FloatArray(3)
        Color.RGBToHSV(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor), result)
        // A coefficient above 1 darkens: amp 1.6 with coefficient 1.5 gives a factor of 0.2. The
        // result is always opaque.
        result[2] *= 1.0f + amp - amp * coefficient
        if (result[2] > 1f) {
            result[2] = 1f
        }
        return Color.HSVToColor(result)
    }

    /**
     * Replace the existing alpha channel if the color with a new value.
     * @param baseColor The color to modify
     * @param alpha An alpha value between 0 and 255
     * @return The new color with the modified alpha channel
     */
    fun withAlpha(baseColor: Int, alpha: Int): Int {
        return baseColor and 0x00FFFFFF or (alpha shl 24)
    }

    /**
     * Blend color1 and color2 using the given ratio.
     * @param ratio of which to blend. 1.0 will return color1, 0.5 will give
     * an even blend, 0.0 will return color2.
     */
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        return mixColors(
                Color.alpha(color1), Color.red(color1), Color.green(color1), Color.blue(color1),
                Color.alpha(color2), Color.red(color2), Color.green(color2), Color.blue(color2),
                ratio
        )
    }

    /**
     * Blend the four values using the given ratio.
     * @param ratio of which to blend. 1.0 will return a1, b1, c1, d1 while
     * * 0.0 will return a2, b2, c2, d2.
     */
    fun mixColors(a1: Int, b1: Int, c1: Int, d1: Int,
                          a2: Int, b2: Int, c2: Int, d2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio

        // Each channel is rounded separately: ratio 0.25 between 255 and 0 gives 63.75, rounded to
        // 64.
        val a = Math.round(a1.toFloat() * ratio + a2 * inverseRatio)
        val r = Math.round(b1.toFloat() * ratio + b2 * inverseRatio)
        val g = Math.round(c1.toFloat() * ratio + c2 * inverseRatio)
        val b = Math.round(d1.toFloat() * ratio + d2 * inverseRatio)

        return Color.argb(a, r, g, b)
    }

    /**
     * Scale a set of RGB color channels by `1 - scaleFactor`, clamped to 0..255.
     *
     * @param scaleFactor A value between 0.0f and 1.0f, 0 leaves the color values unchanged
     */
    fun scaleChannels(colors: IntArray, scaleFactor: Float) {
        // Mutates the array in place. A negative scaleFactor brightens, and the clamps hold
        // results in 0..255, so 200 with -0.5 gives 300, stored as 255.
        val inverseScaleFactor = 1.0 - scaleFactor

        val r = Math.round(colors[0] * inverseScaleFactor).toInt()
        val g = Math.round(colors[1] * inverseScaleFactor).toInt()
        val b = Math.round(colors[2] * inverseScaleFactor).toInt()

        colors[0] = if (r < 0) 0 else if (r > 255) 255 else r
        colors[1] = if (g < 0) 0 else if (g > 255) 255 else g
        colors[2] = if (b < 0) 0 else if (b > 255) 255 else b
    }

    fun computeTintedColor(bitmap: Bitmap, accent: Float, threshold: Float, smin: Float): Int {
        val extractDominantColor = MainActivity.extractDominantColor(bitmap)
        val hsv = FloatArray(3)
        Color.colorToHSV(extractDominantColor, hsv)
        // Keeps the hue of the color MainActivity.extractDominantColor returns. A saturation below
        // accent is raised toward its square root but never past accent: 0.04 with accent 0.3
        // becomes 0.2.
        if (hsv[1] < accent) {
            hsv[1] = min(hsv[1].toDouble().pow(0.5).toFloat(), accent)
        }

        // The boost grows as saturation falls and is capped at threshold. For example, saturation
        // 0.2, accent 0.3 and threshold 0.2 give 0.53, capped to 0.2. An accent of 0 or less adds
        // nothing.
        val d = if (accent <= 0) 0f else threshold * ((1f - hsv[1]) / accent)
        hsv[2] = smin + min(d, threshold)
        return Color.HSVToColor(hsv)
    }

    fun multiplyAlpha(baseColor: Int, alphaCoefficient: Float): Int {
        // Alpha 200 with coefficient 0.5 becomes 100; RGB is kept.
        return baseColor and 0x00FFFFFF or (Math.round(Color.alpha(baseColor) * alphaCoefficient) shl 24)
    }

    fun createColorMatrixFilter(red: Int, green: Int, blue: Int): ColorFilter {
        val r = red / 255f
        val g = green / 255f
        val b = blue / 255f
        // Each output channel is the input's red + green + blue times that channel's fraction,
        // with alpha untouched, so a gray pixel becomes a shade of the given color.
        val matrix = floatArrayOf(
                r, r, r, 0f, 0f,
                g, g, g, 0f, 0f,
                b, b, b, 0f, 0f,
                0f, 0f, 0f, 1f, 0f)
        return ColorMatrixColorFilter(matrix)
    }

    fun createMultiplyFilter(color: Int): ColorFilter {
        return PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    fun createFilterFromColor(color: Int): ColorFilter {
        return createColorMatrixFilter(Color.red(color), Color.green(color), Color.blue(color))
    }

    data class CoverColors(val backgroundColor: Int = 0, val textColor: Int = 0)

    fun extractCoverColors(bitmap: Bitmap): CoverColors? {
        val imageColor = CoverImageColor.fromBitmap(bitmap)

        imageColor?.let {
            val dominantColor = it.colors!![0]
            // At most five colors are used. The first is the dominant color; the rest are
            // background candidates with their counts.
            val colorCount = min(it.getColorCount(), 5)
            val background = when {
                colorCount > 1 -> {
                    val colors = it.colors!!.sliceArray(1 until colorCount)
                    val ratings = it.colorCount!!.sliceArray(1 until colorCount)

                    selectBestColor(dominantColor, colors, ratings)
                }
                else -> selectBestColor(dominantColor)
            }

            var titleTextColor = 0

            val lumDominant = luminance(dominantColor)
            val lumBackground = luminance(background)

            // When luminances are within 450, a brighter background gets the dominant color
            // darkened to 85%. Otherwise the coefficient is zero or negative, so shadeColor
            // brightens by 1.2 or more, e.g. background 300 and dominant 500 give 1.24.
            if (abs(lumDominant - lumBackground) < 450) {
                titleTextColor = when {
                    lumBackground > lumDominant -> multiplyColor(dominantColor, 0.15f)
                    else -> shadeColor(dominantColor, (lumBackground - lumDominant).toFloat() / 1000, 0.2f)
                }
            } else {
                titleTextColor = dominantColor
            }

            return CoverColors(background, titleTextColor)
        } ?: return null
    }

    fun toHexString(color: Int): String {
        // Leading zeros are dropped, so low-alpha colors print fewer than eight digits.
        return "#" + Integer.toHexString(color).uppercase()
    }

    fun Int.toRgbArray(): IntArray {
        return intArrayOf(Color.red(this), Color.green(this), Color.blue(this))
    }

    fun setCornerRadii(view: SimpleDraweeView, topLeft: Float? = null, topRight: Float? = null, bottomRight: Float? = null, bottomLeft: Float? = null) {
        if (topLeft != null || topRight != null || bottomRight != null || bottomLeft != null) {
            val radii = view.hierarchy.roundingParams ?: RoundingParams()
            // Eight values form an x/y pair per corner: top-left, top-right, bottom-right,
            // bottom-left. Null arguments keep the current radii, and reassigning roundingParams
            // applies the change.
            val actualRadii = radii.cornersRadii ?: FloatArray(8)

            topLeft?.let { actualRadii[0] = it; actualRadii[1] = it }
            topRight?.let { actualRadii[2] = it; actualRadii[3] = it }
            bottomRight?.let { actualRadii[4] = it; actualRadii[5] = it }
            bottomLeft?.let { actualRadii[6] = it; actualRadii[7] = it }

            radii.setCornersRadii(actualRadii)
            view.hierarchy.roundingParams = radii
            view.invalidate()
        }
    }
}
