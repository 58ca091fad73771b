/*
 * Colours the system navigation bar, and pads chosen views so their content clears it, on
 * whichever edge the bar sits. The window-insets listener set by applyWindowInsets finds the bar's
 * edge and size and passes them to applyPosition. applyPosition pads every ContentGroup, places
 * the overlay strip and picks that edge's colour from loadColors. That colour's alpha picks a
 * mode, the mode picks the drawn colour, and the colour's luminance picks light or dark bar icons.
 * Call initialize before anything else, since contentGroups is lateinit; beginTransition,
 * updateFraction and updateColors then animate between themes.
 */
package io.landaria.player.Helpers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import androidx.core.graphics.ColorUtils
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import io.landaria.player.AbsMainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.printDebug
import kotlin.math.max

class NavBarHelper(private val activity: Activity, attrId: Int = 0, colorModeArrayId: Int? = null) {

    /**
     * Overlay strip added to the decor view, used instead of the window's navigationBarColor when
     * nativeColor is false; created lazily by ensureBackgroundLayout.
     */
    private var backgroundLayout: FrameLayout? = null

    /**
     * Thickness in pixels of the inset on the bar's edge, written as a side effect of resolveSide.
     */
    private var navBarSize = 0
    /**
     * Last light/dark state passed to applyNavBarStyle; null until a colour has been applied, so
     * the first comparison always triggers a style update.
     */
    private var lightNavBar: Boolean? = null

    /**
     * Colour for the current edge as read from resources; its alpha selects the mode, it is not
     * drawn directly.
     */
    private var baseColor: Int? = null
    /**
     * Last colour actually applied to the window or overlay, and the start point of the next
     * transition.
     */
    private var navBarColor: Int? = null
    private var endColor: Int? = null
    private var startColor: Int? = null
    /**
     * Per-edge colours filled by loadColors; 0xFFFFFF is the default when a resource gives no
     * value.
     */
    private var leftColor = 0
    private var rightColor = 0
    private var bottomColor = 0
    /**
     * Only read in mode 3, where its RGB is tinted by blendColors.
     */
    private var sourceColor = Color.TRANSPARENT

    /**
     * True means the window's own navigationBarColor is used; content padding and the overlay are
     * then skipped.
     */
    private var nativeColor = false

    private lateinit var contentGroups: MutableMap<Int, ContentGroup>
    /**
     * Last padding pushed to the content groups, compared so groups are only updated on change.
     */
    private var currentPadding = Rect()
    /**
     * Insets last handed on to child views, with the bar's edge zeroed; reused while the edge
     * stays the same.
     */
    private var insetPadding = Rect()

    private var position = 3 // bottom, right, left, none
    private var mode = -1 // -1 unset, 1 low alpha, 2 transparent, 3 high alpha, 4 transition

    @TargetApi(21)
    private fun applyNavBarColor(color: Int?) {
        navBarColor = color
        if (color != null)
            if (nativeColor)
                activity.window.navigationBarColor = color
            else
                backgroundLayout?.setBackgroundColor(color)
    }

    // Scales each channel of the source color up or down depending on the target channel's distance from 128
    private fun blendColors(source: Int, target: Int): Int {
        // The target's RGB acts as a per-channel gain: 128 leaves a channel unchanged, above
        // multiplies, below divides. For target red 200 the source red is multiplied by 72*0.05+1
        // = 4.6; for target red 28 it is divided by 28*0.05+1 = 2.4.
        var red = Color.red(source).toFloat()
        var green = Color.green(source).toFloat()
        var blue = Color.blue(source).toFloat()
        val targetAlpha = Color.alpha(target)
        val targetRed = Color.red(target)
        val targetGreen = Color.green(target)
        val targetBlue = Color.blue(target)
        if (targetRed > 128)
            red *= (targetRed - 128) * 0.05f + 1
        else if (targetRed < 128)
            red /= targetRed * 0.05f + 1
        if (targetGreen > 128)
            green *= (targetGreen - 128) * 0.05f + 1
        else if (targetGreen < 128)
            green /= targetGreen * 0.05f + 1
        if (targetBlue > 128)
            blue *= (targetBlue - 128) * 0.05f + 1
        else if (targetBlue < 128)
            blue /= targetBlue * 0.05f + 1
        // If a channel passed 255, all three are scaled by the same factor so the largest becomes
        // 255 and the hue ratio is kept. Only the target's alpha is used.
        val max = max(max(red, green), blue)
        if (max > 255) {
            red = red / max * 255
            green = green / max * 255
            blue = blue / max * 255
        }
        return Color.argb(targetAlpha, red.toInt(), green.toInt(), blue.toInt())
    }

    /**
     * Returns the bar's edge code (0 bottom, 1 right, 2 left, 3 none) and stores its thickness in
     * navBarSize. Bottom wins over right, right over left.
     */
    private fun resolveSide(padding: Rect): Int {
        return when {
            padding.bottom != 0 -> {
                navBarSize = padding.bottom
                0
            }
            padding.right != 0 -> {
                navBarSize = padding.right
                1
            }
            padding.left != 0 -> {
                navBarSize = padding.left
                2
            }
            else -> {
                navBarSize = 0
                3
            }
        }
    }

    /**
     * Uses Rec. 709 luminance weighted by alpha, normalised to 0..1; above 0.8 counts as light.
     * Opaque white gives 1.0, so light; white at half alpha gives about 0.5, so dark.
     */
    private fun isLightColor(color: Int?): Boolean? {
        return when {
            color == null -> null
            mode != 2 -> {
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                val alpha = Color.alpha(color)
                val lumen = (red * 0.2126 + green * 0.7152 + blue * 0.0722) * alpha / (255f * 255f)
                lumen > 0.80f
            }
            else -> baseColor != 0xFFFFFF
        }
    }

    /**
     * The mode decides how baseColor's alpha is remapped into the drawn colour. The fraction is
     * only used in transition mode 4.
     */
    private fun computeColor(fraction: Float? = null): Int? {
        return when {
            (mode == 2) -> Color.TRANSPARENT
            (mode == 1) && (baseColor != null) -> {
                val color = baseColor!!
                var alpha = Color.alpha(color)
                // Maps alpha 1..127 onto 3..255; for example alpha 64 becomes 129.
                alpha = alpha * 2 + 1
                ColorUtils.setAlphaComponent(color, alpha)
            }
            (mode == 3) && (baseColor != null) -> {
                val color = baseColor!!
                var alpha = Color.alpha(color)
                // Maps alpha 128..255 onto 1..255; for example alpha 200 becomes 145. The
                // resulting colour is then used as the tint gain for sourceColor.
                alpha = (alpha - 128) * 2 + 1
                val colorHelper = ColorUtils.setAlphaComponent(color, alpha)
                blendColors(sourceColor, colorHelper)
            }
            (mode == 4) && (startColor != null) && (endColor != null) && (fraction != null) ->
                ColorUtils.blendARGB(startColor!!, endColor!!, fraction)
            else -> null
        }
    }

    /**
     * Resets all three edges to the default before reading, so a shorter array does not keep
     * colours from the previous theme. Array order is bottom, right, left.
     */
    private fun loadColors(attrId: Int, colorModeArrayId: Int?) {
        leftColor = 0xFFFFFF
        rightColor = 0xFFFFFF
        bottomColor = 0xFFFFFF
        // An explicit array id takes precedence over the theme attribute. An id of 0 leaves every
        // edge at the default.
        val arrayId = colorModeArrayId ?: ResourceUtils.resolveAttributeResourceId(attrId, activity)
        if (arrayId != 0) {
            // A single colour resource (as PickThemeActivity passes) stands for the bottom colour.
            val colorsArray = if (activity.resources.getResourceTypeName(arrayId) == "color")
                intArrayOf(activity.resources.getColor(arrayId)) else activity.resources.getIntArray(arrayId)
            if (colorsArray.isNotEmpty()) {
                bottomColor = colorsArray[0]
                if (colorsArray.size > 1) {
                    rightColor = colorsArray[1]
                    if (colorsArray.size > 2) {
                        leftColor = colorsArray[2]
                    }
                }
            }
            // Below Android O, entries 3 to 5, when present, override the first three as the
            // bottom, right and left colours.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (colorsArray.size > 3)) {
                bottomColor = colorsArray[3]
                if (colorsArray.size > 4) {
                    rightColor = colorsArray[4]
                    if (colorsArray.size > 5) {
                        leftColor = colorsArray[5]
                    }
                }
            }
        }
    }

    /**
     * From Android O the light-navigation-bar flag is set or cleared. Earlier versions lack that
     * flag, so a light colour is instead drawn darkened 50% toward black, and a dark result does
     * nothing.
     */
    private fun applyNavBarStyle(isLight: Boolean?, navBarColor: Int?) {
        lightNavBar = isLight
        if (isLight != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                if (isLight)
                    activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                else
                    activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
            else if (isLight) {
                if (mode == 2)
                    backgroundLayout?.visibility = View.VISIBLE
                if (navBarColor != null)
                    applyNavBarColor(ColorUtils.blendARGB(navBarColor, Color.BLACK, 0.5f))
            }
    }

    /**
     * Only the overlay's visibility follows the mode: hidden when transparent, shown for modes 1,
     * 3 and 4. Native mode only records the mode.
     */
    private fun applyMode(newMode: Int) {
        mode = newMode
        if (!nativeColor)
            if (mode == 2)
                backgroundLayout?.visibility = View.GONE
            else if ((mode == 1) || (mode == 3) || (newMode == 4))
                backgroundLayout?.visibility = View.VISIBLE
    }

    /**
     * Returns null when there is no bar (position 3).
     */
    private fun positionColor(): Int? {
        return when (position) {
            0 -> bottomColor
            1 -> rightColor
            2 -> leftColor
            else -> null
        }
    }

    /**
     * Alpha 0 gives mode 2 (transparent), 1..127 gives mode 1, and 128..255 gives mode 3. A null
     * baseColor gives -1.
     */
    private fun computeMode(): Int {
        return if (baseColor != null) {
            val alpha = Color.alpha(baseColor!!)
            when {
                alpha == 0 -> 2
                (alpha in 1..127) -> 1
                else -> 3
            }
        } else
            -1
    }

    /**
     * Order matters: computeColor reads mode, and isLightColor reads both mode and baseColor, so
     * the mode is applied first, then the colour, then the icon style. A null colour is stored but
     * nothing is applied.
     */
    private fun updateBaseColor(color: Int?) {
        baseColor = color
        if (baseColor != null) {
            val checkMode = computeMode()
            if (checkMode != mode) {
                applyMode(checkMode)
            }
            val checkBarColor = computeColor()
            if (checkBarColor != navBarColor) {
                applyNavBarColor(checkBarColor)
            }
            val isLight = isLightColor(checkBarColor)
            if (isLight != lightNavBar) {
                applyNavBarStyle(isLight, checkBarColor)
            }
        }
    }

    /**
     * position is written first because createPadding reads it.
     */
    private fun applyPosition(newPosition: Int) {
        position = newPosition
        // With no bar, zero padding is pushed, which clears earlier padding from all groups.
        val side = if (position != 3) navBarSize else 0
        val newPadding = createPadding(side)
        if (newPadding != currentPadding) {
            for (group in contentGroups.values) {
                group.applyPadding(newPadding, position)
            }
            currentPadding = newPadding
        }
        if (!nativeColor) {
            if (backgroundLayout == null) {
                ensureBackgroundLayout()
            }
            when {
                // The strip is a full-width band of height side at the bottom, or a full-height
                // band of width side on the right or left edge.
                position == 3 -> {
                    backgroundLayout!!.visibility = View.GONE
                }
                position == 0 -> {
                    val newLayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, side)
                    newLayoutParams.gravity = Gravity.BOTTOM
                    backgroundLayout!!.layoutParams = newLayoutParams
                    backgroundLayout!!.visibility = View.VISIBLE
                }
                else -> {
                    val newLayoutParams = FrameLayout.LayoutParams(side, FrameLayout.LayoutParams.MATCH_PARENT)
                    newLayoutParams.gravity = if (position == 2) Gravity.LEFT else Gravity.RIGHT
                    backgroundLayout!!.layoutParams = newLayoutParams
                    backgroundLayout!!.visibility = View.VISIBLE
                }
            }
        }
        // Without a bar in overlay mode the colour state is left as it is, since positionColor
        // would give null.
        if (nativeColor || (position != 3)) {
            val newColor = positionColor()
            if (newColor != baseColor) {
                updateBaseColor(newColor)
            }
        }
    }

    /**
     * Only the current position's edge gets the value; the other three stay 0.
     */
    private fun createPadding(value: Int): Rect {
        val newPadding = Rect(0, 0, 0, 0)
        when (position) {
            0 -> newPadding.bottom = value
            1 -> newPadding.right = value
            2 -> newPadding.left = value
        }
        return newPadding
    }

    private fun getContentGroup(index: Int): ContentGroup {
        // A new group gets the current padding straight away; this also fills its lateinit
        // groupPadding before addContent or addListener read it.
        return contentGroups[index] ?: ContentGroup().let {
            it.applyPadding(currentPadding, position)
            contentGroups[index] = it
            it
        }
    }

    private fun ensureBackgroundLayout() {
        // The null check is repeated under the lock, so concurrent callers create and add only one
        // strip. The strip starts GONE until a position shows it.
        synchronized(this) {
            if (backgroundLayout == null) {
                backgroundLayout = FrameLayout(activity)
                backgroundLayout!!.visibility = View.GONE
                val decorView = activity.window.decorView as ViewGroup
                decorView.addView(backgroundLayout)
            }
        }
    }

    init {
        loadColors(attrId, colorModeArrayId)
    }

    /**
     * Only meaningful between beginTransition and the next updateColors. The fraction goes from
     * startColor (0) to endColor (1).
     */
    fun updateFraction(fraction: Float) {
        if ((mode == 4) && (startColor != endColor)) {
            val checkBarColor = computeColor(fraction)
            applyNavBarColor(checkBarColor)
            // Below O the style was already settled by beginTransition, and endColor was
            // pre-darkened, so only the colour is updated here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val isLight = isLightColor(checkBarColor)
                if (isLight != lightNavBar)
                    applyNavBarStyle(isLight, checkBarColor)
            }
        }
    }

    /**
     * The colour is always stored, but it is only drawn in mode 3, the only mode that blends it.
     */
    fun setSourceColor(color: Int) {
        sourceColor = color
        if (mode == 3)
            applyNavBarColor(computeColor())
    }

    /**
     * Reloads the theme's colours and applies the current edge's colour. While in mode 4 the
     * update is forced, and computeMode never returns 4, so this call leaves the transition.
     */
    fun updateColors(attrId: Int, colorModeArrayId: Int? = null) {
        loadColors(attrId, colorModeArrayId)
        position.let {
            val newColor = positionColor()
            if ((newColor != baseColor) || (mode == 4))
                updateBaseColor(newColor)
        }
    }

    /**
     * Ignored while a transition is already running. Colours are reloaded even with no bar; only
     * then does it return early.
     */
    fun beginTransition(attrId: Int, animate: Boolean = true, colorModeArrayId: Int? = null) {
        if (mode == 4)
            return
        loadColors(attrId, colorModeArrayId)
        if (position == 3)
            return
        // The transition starts from what is currently drawn, not from the old baseColor.
        startColor = navBarColor
        val newColor = positionColor()
        if (newColor != baseColor) {
            // The new base colour and mode are stored without being applied, so the bar keeps
            // showing startColor until updateFraction moves it.
            baseColor = newColor
            mode = computeMode()
        }
        endColor = computeColor()
        // When animating, the icon style switches to the target's at the start. Below O the end
        // colour is darkened the same way applyNavBarStyle would darken it, so the blend ends
        // where a normal update would.
        if (animate) {
            val isLight = isLightColor(endColor)
            if (isLight != lightNavBar)
                applyNavBarStyle(isLight, endColor)
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && (isLight == true) && (endColor != null))
                endColor = ColorUtils.blendARGB(endColor!!, Color.BLACK, 0.5f)
        }
        applyMode(4)
    }

    /**
     * Does nothing in native mode, or when the view is null.
     */
    fun addContent(view: View?, bottomPadding: Boolean = true, rightPadding: Boolean = true,
                   leftPadding: Boolean = true, marginOffset: Boolean = false, index: Int = 0) {
        if (!nativeColor) {
            val content = createContent(view, bottomPadding, rightPadding, leftPadding, marginOffset)
            if (content != null)
                getContentGroup(index).addContent(content)
        }
    }

    fun addListener(listener: PaddingListener, index: Int = 0, animate: Boolean = true) {
        // A listener is skipped only when both nativeColor and animate are true.
        if ((nativeColor && animate).not())
            getContentGroup(index).addListener(listener)
    }

    fun addContents(contentList: List<Content>, index: Int = 0) {
        if (!nativeColor) {
            val contentGroup = getContentGroup(index)
            // The list is copied before iterating, so the caller can change its own list
            // meanwhile.
            contentList.toList().forEach {
                contentGroup.addContent(it)
            }
        }
    }

    /**
     * Must run before any content or listener call, as it creates contentGroups. Contents are
     * added before the nativeColor field is set, so they are checked against the argument.
     */
    fun initialize(nativeColor: Boolean = false, contentList: List<Content>? = null, index: Int = 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentGroups = mutableMapOf()
            if ((contentList != null) && !nativeColor)
                addContents(contentList, index)
            this.nativeColor = nativeColor
        }
    }

    /**
     * Returns true once the listener is installed; before Lollipop, or if any step throws, it
     * returns false.
     */
    fun applyWindowInsets(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                activity.window.navigationBarColor = Color.TRANSPARENT
                activity.window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                    val newPadding = Rect(insets.stableInsetLeft, 0, insets.stableInsetRight, insets.stableInsetBottom)
                    val newPosition = resolveSide(newPadding)
                    val result = if (!nativeColor) {
                        when {
                            // On an unchanged edge the stored insets are reused. On a new edge the
                            // bar's side is zeroed, so children do not also pad for the bar that
                            // the content groups already handle.
                            newPosition == position -> if (newPosition != 3)
                                newPadding.set(insetPadding)
                            newPosition == 0 -> newPadding.bottom = 0
                            newPosition == 1 -> newPadding.right = 0
                            newPosition == 2 -> newPadding.left = 0
                        }
                        insetPadding = newPadding
                        v.onApplyWindowInsets(insets.replaceSystemWindowInsets(newPadding.left, newPadding.top,
                                newPadding.right, newPadding.bottom))
                    } else
                        v.onApplyWindowInsets(insets)
                    // The position is updated after the insets are dispatched, and only when the
                    // edge has changed.
                    if (position != newPosition) {
                        applyPosition(newPosition)
                    }
                    result
                }
                if (!nativeColor && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P))
                    // From Android P the window may draw into cutouts on short edges, so the
                    // helper's own padding is the only inset applied on those edges.
                    activity.window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                return true
            } catch (error: Exception) {
                error.printDebug()
            }
        }
        return false
    }

    /**
     * Groups share one padding, held in groupPadding, and push it to their views and listeners;
     * lateinit, so applyPadding must run before addContent or addListener.
     */
    class ContentGroup {

        private lateinit var groupPadding: Rect

        private val listeners = mutableListOf<PaddingListener>()
        private val contents = mutableListOf<Content>()

        /**
         * One scale per edge code 0..3, all 1f here, so the bar's edge keeps its full size.
         */
        private val scales: FloatArray = FloatArray(4).also { array ->
            for (i in 0..3) {
                array[i] = 1f
            }
        }

        /**
         * The bar's edge gets padding times its scale, and the remainder moves to the opposite
         * edge. For example bottom 120 at scale 0.5 gives bottom 60 and top 60; at scale 1 the top
         * gains nothing.
         */
        fun applyPadding(navBarPadding: Rect, position: Int) {
            groupPadding = Rect(navBarPadding)
            when (position) {
                0 -> {
                    groupPadding.bottom = (navBarPadding.bottom * scales[position]).toInt()
                    groupPadding.top += navBarPadding.bottom - groupPadding.bottom
                }
                1 -> {
                    groupPadding.right = (navBarPadding.right * scales[position]).toInt()
                    groupPadding.left += navBarPadding.right - groupPadding.right
                }
                2 -> {
                    groupPadding.left = (navBarPadding.left * scales[position]).toInt()
                    groupPadding.right += navBarPadding.left - groupPadding.left
                }
            }
            for (content in contents) {
                content.applyPadding(groupPadding)
            }
            for (listener in listeners) {
                listener.onPaddingChanged(groupPadding)
            }
        }

        fun addContent(content: Content) {
            // Duplicates are ignored; for data-class Content this compares the view and all four
            // flags. New entries get the current padding at once.
            if (!contents.contains(content)) {
                contents.add(content)
                content.applyPadding(groupPadding)
            }
        }

        fun addListener(listener: PaddingListener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
                listener.onPaddingChanged(groupPadding)
            }
        }
    }

    /**
     * Adds the group's padding on the flagged sides to the view's original padding, or to its
     * margins when isMarginOffset is true.
     */
    data class Content(private val view: View, private val isBottomPadding: Boolean,
                       private val isRightPadding: Boolean, private val isLeftPadding: Boolean,
                       private val isMarginOffset: Boolean) {

        /**
         * Values captured once in init; each applyPadding starts from them, so repeated calls
         * never accumulate.
         */
        private val basePadding = Rect()

        fun applyPadding(padding: Rect) {
            var left = basePadding.left
            if (isLeftPadding) {
                left += padding.left
            }
            var right = basePadding.right
            if (isRightPadding) {
                right += padding.right
            }
            var bottom = basePadding.bottom
            if (isBottomPadding) {
                bottom += padding.bottom
            }
            if (isMarginOffset) {
                // Margin mode requires the view's layout params to be MarginLayoutParams,
                // otherwise the cast throws. Reassigning the params triggers a new layout.
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.leftMargin = left
                layoutParams.rightMargin = right
                layoutParams.bottomMargin = bottom
                view.layoutParams = layoutParams
            } else
                view.setPadding(left, basePadding.top, right, bottom)
        }

        init {
            if (isMarginOffset) {
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                basePadding.left = layoutParams.leftMargin
                basePadding.top = layoutParams.topMargin
                basePadding.right = layoutParams.rightMargin
                basePadding.bottom = layoutParams.bottomMargin
            } else {
                basePadding.left = view.paddingLeft
                basePadding.top = view.paddingTop
                basePadding.right = view.paddingRight
                basePadding.bottom = view.paddingBottom
            }
        }

    }

    interface PaddingListener {
        fun onPaddingChanged(padding: Rect)
    }

    companion object {

        /**
         * With the framework resource present, the emulator property, when set, overrides it;
         * without the resource a device counts as having a bar unless it has a permanent menu key.
         */
        fun hasNavBar(context: Context): Boolean {
            val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
            return if (id != 0) {
                val boolMainKeys = readMainKeysProperty()
                if (boolMainKeys != null)
                    boolMainKeys
                else
                    context.resources.getBoolean(id)
            } else {
                !ViewConfiguration.get(context).hasPermanentMenuKey()
            }
        }

        fun isTabletLayout(context: Context): Boolean {
            // Orientation value 1 is Configuration.ORIENTATION_PORTRAIT, so any portrait screen or
            // any screen at least 600dp wide counts.
            return (context.resources.configuration.orientation == 1) ||
                    (context.resources.configuration.smallestScreenWidthDp >= 600)
        }

        @SuppressLint("PrivateApi")
        private fun readMainKeysProperty(): Boolean? {
            var result: Boolean? = null
            try {
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", String::class.java)
                get.isAccessible = true
                val value = get.invoke(null, "qemu.hw.mainkeys") as String
                if ("1" == value)
                    result = false
                else if ("0" == value)
                    result = true
            } catch (ignored: Exception) { }
            return result
        }

        /**
         * Returns null before Lollipop, when there is no bar, or when insets could not be hooked.
         * Native colouring is used when isTabletLayout is false, that is a landscape screen under
         * 600dp, and strict refuses that case.
         */
        fun create(activity: Activity, colorModeArrayId: Int? = null,
                   contentList: List<Content>? = null, strict: Boolean = false): NavBarHelper? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && hasNavBar(activity)) {
                val navBarHelper = NavBarHelper(activity, 0, colorModeArrayId)
                val more7 = isTabletLayout(activity).not()
                navBarHelper.initialize(more7, contentList)
                if ((strict.not() || more7.not()) && navBarHelper.applyWindowInsets())
                    return navBarHelper
            }
            return null
        }

        /**
         * The status view is hidden when there is no helper, unless hide is set; otherwise it is
         * sized to the status bar height. A missing view is ignored.
         */
        fun applyBackground(activity: Activity, navBarHelper: NavBarHelper? = null, statusId: Int = R.id.statusRect, hide: Boolean = false) {
            val status = activity.findViewById<View>(statusId)
            if (status != null) {
                if ((navBarHelper == null) && (hide.not()))
                    status.visibility = View.GONE
                else
                    ViewUtils.setHeight(status, AbsMainActivity.getStatusBarHeight(activity.resources))
            }
        }

        fun createContent(view: View?, bottomPadding: Boolean = true,
                          rightPadding: Boolean = true, leftPadding: Boolean = true,
                          marginOffset: Boolean = false): Content? {
            return if (view != null)
                Content(view, bottomPadding, rightPadding, leftPadding, marginOffset)
            else
                null
        }

    }

}
