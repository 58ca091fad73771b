/*
 * Screen, unit and theme helpers built on the application's resources and on a caller's Context.
 * Density is read from App.instance on the object's first use and cached for the dp conversions;
 * initDensity refreshes it. Theme lookups funnel through resolveAttributeResourceId, which yields
 * the referenced resource id or 0. Each typed resolver turns 0 into its own fallback of 0, null or
 * a default, and some also swallow lookup exceptions.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.WindowManager
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Activities.ThemedActivity
import io.landaria.player.Helpers.StatusBarHelper
import kotlin.math.max
import kotlin.math.min

object ResourceUtils {

    /**
     * Holds 0 until initDensity runs; the init block runs it on first access, which needs
     * App.instance to be ready.
     */
    private var density: Float = 0f

    init {
        initDensity()
    }

    fun dpToPx(dp: Float): Float {
        return dp * density
    }

    /**
     * Truncates toward zero: 3 dp at density 2.625 is 7.875, giving 7.
     */
    fun dpToPxInt(dp: Int): Int {
        return (dp * density).toInt()
    }

    /**
     * Also truncates: 100 px at density 2.625 is about 38.1, giving 38.
     */
    fun pxToDp(px: Int): Int {
        return (px / density).toInt()
    }

    fun getScreenSize(wm: WindowManager): Point {
        val screenSize = Point()
        wm.defaultDisplay.getSize(screenSize)
        return screenSize
    }

    fun getScreenWidth(wm: WindowManager): Int {
        return getScreenSize(wm).x
    }

    fun getScreenHeight(wm: WindowManager): Int {
        return getScreenSize(wm).y
    }

    fun getDimenPixelSizeByName(name: String): Int {
        val res = App.instance.resources
        // Looks the name up among the framework's own dimensions, not the app's; getIdentifier
        // gives 0 when no such dimension exists, which ends as 0 here.
        val resourceId = res.getIdentifier(name, "dimen", "android")
        return if (resourceId > 0) {
            res.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * The fallback is given in dp and converted with the cached density; it also replaces a
     * framework dimension that exists but is 0.
     */
    fun getDimenPixelSizeOrDefault(name: String, defaultDimen: Int): Int {
        return getDimenPixelSizeByName(name).let { value ->
            if (value <= 0) {
                dpToPxInt(defaultDimen)
            } else {
                value
            }
        }
    }

    /**
     * styleRes is a theme attribute whose value is a style; that style's attributes listed in
     * intArray are read, and the caller must recycle the returned TypedArray.
     */
    fun obtainThemedStyledAttrs(context: Context, styleRes: Int, intArray: IntArray):
            TypedArray {
        val value = TypedValue()
        context.theme.resolveAttribute(styleRes, value, true)
        return context.obtainStyledAttributes(value.resourceId, intArray)
    }

    /**
     * A ColorDrawable is rebuilt as a GradientDrawable with the same colour; any other drawable
     * comes back as the same instance.
     */
    fun colorDrawableToGradient(drawable: Drawable): Drawable {
        return if (drawable is ColorDrawable) {
            GradientDrawable().apply { setColor(drawable.color) }
        } else {
            drawable
        }
    }

    fun getQuantityString(id: Int, count: Int): String {
        // count both selects the plural form and fills the format argument, so a "%d songs" plural
        // with 3 gives "3 songs".
        return App.instance.resources.getQuantityString(id, count, count)
    }

    fun setLightStatusBar(flag: Boolean, activity: Activity) {
        StatusBarHelper.setDarkStatusBar(activity.window, flag)
    }

    fun getStringById(resId: Int): String {
        return App.instance.resources.getString(resId)
    }

    /**
     * Pixel extents of the display that do not depend on orientation.
     */
    fun getScreenShortSide() = App.instance.resources.displayMetrics
            .run { min(heightPixels, widthPixels) }

    fun getScreenLongSide() = App.instance.resources.displayMetrics
            .run { max(heightPixels, widthPixels) }

    fun isLandscape() = App.instance.resources.configuration
            .orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isTablet() = App.instance.resources.getBoolean(R.bool.isTablet)

    fun isLargeTablet() = App.instance.resources.getBoolean(R.bool.isLargeTablet)

    fun isXLargeTablet() = App.instance.resources.getBoolean(R.bool.isXLargeTablet)

    fun initDensity() {
        density = App.instance.resources.displayMetrics.density
    }

    @SuppressLint("NewApi")
    fun getDrawableCompat(id: Int, context: Context): Drawable? {
        // Lollipop and later use the theme-aware Context.getDrawable; earlier releases use the
        // deprecated Resources call, which the NewApi suppression covers.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(id)
        } else {
            context.resources.getDrawable(id)
        }
    }

    fun resolveDrawable(attr: Int, context: Context): Drawable? {
        try {
            val resId = resolveAttributeResourceId(attr, context)
            if (resId != 0) {
                return getDrawableCompat(resId, context)
            }
        } catch (e: Exception) {

        }

        return null
    }

    /**
     * Returns 0 when the attribute is not set in the theme, since a fresh TypedValue keeps
     * resourceId 0. If resolving throws, the context is cast to ThemedActivity and told of the
     * failure, so other contexts get a ClassCastException here.
     */
    fun resolveAttributeResourceId(attr: Int, context: Context): Int {
        val value = TypedValue()
        try {
            context.theme.resolveAttribute(attr, value, true)
        } catch (e: Throwable) {
            (context as ThemedActivity).onThemeLoadFailed(e)
            return 0
        }

        return value.resourceId
    }

    fun resolveIntArray(attr: Int, context: Context): IntArray? {
        try {
            val resId = resolveAttributeResourceId(attr, context)
            if (resId != 0)
                return context.resources.getIntArray(resId)
        } catch (e: Exception) {

        }

        return null
    }

    fun resolveResourceIdArray(attr: Int, context: Context): IntArray? {
        try {
            val resId = resolveAttributeResourceId(attr, context)
            if (resId != 0) {
                return getResourceIdArray(resId, context)
            }
        } catch (e: Exception) {

        }

        return null
    }

    fun getResourceIdArray(resourceId: Int, context: Context): IntArray {
        return context.resources.obtainTypedArray(resourceId).let { array ->
            var i = 0
            val l = array.length()
            // The init lambda ignores its index and uses its own counter, which gives the same
            // order 0 to l-1; entries that are not resources become 0, and the array is recycled
            // once copied.
            IntArray(l, { array.getResourceId(i++, 0) })
                    .also { array.recycle() }
        }
    }

    /**
     * A result of 0 is also transparent black; resolveColorOrNull tells an unset attribute apart.
     */
    fun resolveColor(attr: Int, context: Context): Int {
        try {
            val resId = resolveAttributeResourceId(attr, context)
            if (resId != 0) {
                return context.resources.getColor(resId)
            }
        } catch (e: Exception) {

        }

        return 0
    }

    fun resolveColorOrNull(attr: Int, context: Context): Int? {
        try {
            val resId = resolveAttributeResourceId(attr, context)
            if (resId != 0) {
                return context.resources.getColor(resId)
            }
        } catch (e: Exception) {

        }

        return null
    }

    fun resolveColorStateList(attr: Int, context: Context): ColorStateList {
        // Unlike the other resolvers, 0 is not checked and nothing is caught, so an unset
        // attribute reaches getColorStateList(0), which throws Resources.NotFoundException.
        return resolveAttributeResourceId(attr, context)
                .let { context.resources.getColorStateList(it) }
    }

    @JvmOverloads
    fun resolveBooleanAttr(attr: Int, context: Context, default: Boolean = false): Boolean {
        return try {
            val resId = resolveAttributeResourceId(attr, context)
            if (resId != 0) {
                context.resources.getBoolean(resId)
            } else {
                default
            }
        } catch (e: Exception) {
            default
        }
    }

    /**
     * These three map an unset attribute to 0 but do not catch exceptions from the resource
     * lookup.
     */
    fun resolveInteger(attr: Int, context: Context): Int {
        return resolveAttributeResourceId(attr, context)
                .let { resId ->
                    if (resId == 0) {
                        0
                    } else {
                        context.resources.getInteger(resId)
                    }
                }
    }

    fun resolveDimen(attr: Int, context: Context): Float {
        return resolveAttributeResourceId(attr, context)
                .let { resId ->
                    if (resId == 0) {
                        0f
                    } else {
                        // getDimension returns unrounded pixels, while getDimensionPixelSize below
                        // rounds: 1.3 dp at density 2 is 2.6 here and 3 there.
                        context.resources.getDimension(resId)
                    }
                }
    }

    fun resolveDimenPixelSize(attr: Int, context: Context): Int {
        return resolveAttributeResourceId(attr, context)
                .let { resId ->
                    if (resId == 0) {
                        0
                    } else {
                        context.resources.getDimensionPixelSize(resId)
                    }
                }
    }

    fun resolveFraction(attr: Int, context: Context): Float {
        val resId = resolveAttributeResourceId(attr, context)
        // Base and parent base are both 1, so "50%" and "50%p" both give 0.5.
        return if (resId == 0) 0f else context.resources.getFraction(resId, 1, 1)
    }

    /**
     * A float theme attribute (also through a float resource); 0 when unset.
     */
    fun resolveFloat(attr: Int, context: Context): Float {
        val value = TypedValue()
        // This asks the theme directly, skipping resolveAttributeResourceId and its failure
        // handler, and reads the resolved value itself rather than a resource id.
        return if (context.theme.resolveAttribute(attr, value, true)) value.float else 0f
    }
}
