/*
 * Provides a shared base for the app's dialog fragments: subclasses supply the content view and
 * optional fixed sizes, and the base wraps, styles and sizes the window around that content.
 * onCreateView takes one of two paths. It either wraps the content in a padded FrameLayout frame
 * with a rounded theme background and elevation, or, when the main activity has lightening
 * enabled, swaps the window dim for a DimOverlay layer registered with that activity. onStart then
 * fits the window to any fixed width or height, clamped to a ratio of the screen and widened by
 * the frame inset. All showing goes through showFragment, and the key listener attached in
 * onActivityCreated forwards volume presses to the main activity.
 */
package io.landaria.player.Dialogs

import android.annotation.TargetApi
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.DimOverlay
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.roundDrawable

abstract class BaseDialog : DialogFragment() {
    /**
     * Callback for code that must know when a dialog is gone; BaseDialog itself never calls it,
     * and subclasses such as BoundKeyDialog do.
     */
    interface DismissListener {
        fun onDismissed()
    }

    /**
     * Returning true consumes the press so the dialog does not handle it as well. Other keys, or
     * any key when the host is not an AbsMainActivity, return false and get default handling.
     */
    private val keyListener = object : DialogInterface.OnKeyListener {
        override fun onKey(di: DialogInterface?, i: Int, event: KeyEvent): Boolean {
            if (activity is AbsMainActivity) {
                // Volume keys are forwarded to the main activity
                if (event.action == KeyEvent.ACTION_DOWN && (i == 25 || i == 24)) {
                    activity!!.onKeyDown(i, event)
                    return true
                }
            }
            return false
        }
    }
    /**
     * Decides whether styleRoot frames the content. It starts true only on Lollipop and later,
     * since styleRoot sets elevation, and onCreateView turns it off in lightening mode. onStart
     * reads it to add the frame inset to fixed sizes.
     */
    private var wrapRoot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    /**
     * Frame padding in pixels, resolved in onCreateView and reused by onStart when widening fixed
     * sizes.
     */
    private var contentInset: Int = 0
    /**
     * Bottom padding in dp that wrapWithPadding applies when a subclass overrides this with a
     * nonzero value.
     */
    open val outerPadding: Int = 0
    private var windowStyler: DimOverlay? = null

    /**
     * When framing, container is the new FrameLayout. Returning null leaves the dialog without a
     * view and skips both framing and padding.
     */
    protected abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    open protected fun getHeightRatio() = if (ResourceUtils.isLandscape()) 0.9f else 0.8f

    open protected fun getWidthRatio() = 0.9f

    /**
     * Zero or less, the default, leaves that dimension to the window's own layout.
     */
    open protected fun getFixedWidth() = -1

    open protected fun getFixedHeight() = -1

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.setOnKeyListener(keyListener)
    }

    /**
     * Routes the standard show call through showFragment, so both ways of showing a dialog share
     * one commit path.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        showDialog(manager, tag)
    }

    fun showDialog(manager: FragmentManager, tag: String?) {
        showFragment(manager, tag, this)
    }

    /**
     * Showing is skipped while a fragment with this tag is already in the manager, so repeated
     * taps do not stack copies of the dialog.
     */
    fun showIfNotShown(manager: FragmentManager, tag: String) {
        if (manager.findFragmentByTag(tag) == null) {
            showDialog(manager, tag)
        }
    }

    /**
     * The number serves both as the plural selector and as the single format argument, so a "%d
     * items" plural with 3 reads "3 items".
     */
    fun quantityString(id: Int, number: Int): String = resources.getQuantityString(id, number, number)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A zero inset is resolved in pixels from the theme's contentInset attribute; a nonzero
        // one is treated as dp and converted.
        contentInset = if (contentInset == 0) {
            ResourceUtils.resolveDimenPixelSize(R.attr.contentInset, context!!)
        } else {
            ResourceUtils.dpToPxInt(contentInset)
        }
        if (activity is AbsMainActivity) {
            val mainActivity = activity as AbsMainActivity
            // In lightening mode the window dim is replaced by a DimOverlay layer registered with
            // the activity, and the frame is skipped. onDestroyView removes that layer again while
            // windowStyler is set.
            if (mainActivity.isLightenEnabled()) {
                dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                windowStyler = DimOverlay(dialog!!.window!!, R.integer.dialog_depth)
                mainActivity.addLightenLayer(windowStyler!!)
                wrapRoot = false
            }
        }

        // Inflating against the new FrameLayout gives the content params that fit it, before
        // styleRoot moves it inside.
        val view = if (wrapRoot) {
            val root = FrameLayout(activity!!)
            createContentView(inflater, root, savedInstanceState)?.also {
                styleRoot(contentInset, it, root)
            }
            root
        } else {
            createContentView(inflater, container, savedInstanceState)
        }
        // The bottom padding wraps whichever view was chosen, so a framed root can end up nested
        // in a second FrameLayout.
        return if (outerPadding != 0 && view != null) wrapWithPadding(view, outerPadding) else view
    }

    protected fun getKeyListener() = keyListener

    /**
     * The outer layout and the window both become transparent, so the padded strip shows what lies
     * behind the dialog. clipToPadding false lets children draw into that strip.
     */
    private fun wrapWithPadding(view: View, padding: Int): ViewGroup {
        val layout = FrameLayout(activity!!)
        layout.clipToPadding = false
        layout.setPadding(0, 0, 0, ResourceUtils.dpToPxInt(padding))
        val background = ColorDrawable(Color.TRANSPARENT)
        layout.background = background
        dialog!!.window!!.setBackgroundDrawable(background)
        layout.addView(view)
        return layout
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected fun styleRoot(padding: Int, wasRoot: View, newRoot: FrameLayout) {
        // Only content without its own background gets the dialog theme's windowBackground,
        // rounded by contentCornerRadius. The styled attributes are recycled right after the
        // drawable is read.
        if (wasRoot.background == null) {
            val themeRes = ResourceUtils.resolveAttributeResourceId(android.R.attr.dialogTheme, activity!!)
            val attr = intArrayOf(android.R.attr.windowBackground)
            val drawable = activity!!.obtainStyledAttributes(themeRes, attr).run {
                val d = getDrawable(0)
                recycle()
                d
            }
            val contentRadius = ResourceUtils.resolveDimenPixelSize(R.attr.contentCornerRadius, context!!)
            wasRoot.setBackgroundDrawable(drawable.roundDrawable(contentRadius, resources))
        }
        // Existing FrameLayout params keep their size and only gain centering. Missing params
        // become match-parent and centered. Other param types are left unchanged.
        wasRoot.layoutParams?.run {
            if (this is FrameLayout.LayoutParams) {
                (this as FrameLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
            }
        } ?: run {
            wasRoot.layoutParams =
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
                }
        }

        // The window background is cleared because the rounded content background now draws the
        // dialog shape. The inset padding leaves room for the elevation shadow, and clipToPadding
        // false keeps that shadow from being cut.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wasRoot.elevation = padding.toFloat()
        newRoot.addView(wasRoot)
        newRoot.setPadding(padding, padding, padding, padding)
        newRoot.clipToPadding = false
    }

    override fun onStart() {
        super.onStart()
        val w = getFixedWidth()
        val h = getFixedHeight()
        // Example: a 1080 px wide screen with fixed width 400 and inset 24 gives 400 + 48 = 448. A
        // fixed width of 1200 reaches the screen width, so it becomes 1080 × 0.9 = 972, and with
        // framing 1020.
        if (w > 0 || h > 0) {
            val window = dialog?.window
            val params = window!!.attributes
            val size = Point()
            activity!!.windowManager.defaultDisplay.getSize(size)
            if (w > 0) {
                if (w >= size.x) {
                    params.width = (size.x * getWidthRatio()).toInt()
                } else {
                    params.width = w
                }
                if (wrapRoot) {
                    params.width += contentInset * 2
                }
            }
            if (h > 0) {
                if (h >= size.y) {
                    params.height = (size.y * getHeightRatio()).toInt()
                } else {
                    params.height = h
                }
                if (wrapRoot) {
                    params.height += contentInset * 2
                }
            }
            window.attributes = params
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view event is sent only on fresh creation, so recreation after rotation does not
        // count the same dialog twice.
        if (savedInstanceState == null) {
            App.analyticManager.sendEvent("dialog_view") {
                it.putString("name", this@BaseDialog.javaClass.name)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // windowStyler is set only in lightening mode, which is reached only when the activity was
        // an AbsMainActivity, so the cast holds there.
        if (windowStyler != null) {
            (activity as AbsMainActivity).removeLightenLayer(windowStyler!!)
        }
    }

    /**
     * True once the fragment is detached, its activity is gone, or its view is destroyed.
     */
    val isInvalid: Boolean
        get() = !isAdded || activity == null || view == null

    companion object {

        /**
         * Accepts any DialogFragment, not only a BaseDialog.
         */
        fun showFragment(manager: FragmentManager, tag: String?, dialogFragment: DialogFragment) {
            try {
                // Marks the dialog as shown by itself before it is added to the manager
                val field = DialogFragment::class.java.getDeclaredField("mShownByMe")
                field.isAccessible = true
                field.setBoolean(dialogFragment, true)
            } catch (e: NoSuchFieldException) {
                AppLogger.logException(e)
                throw IllegalStateException(e)
            } catch (e: IllegalAccessException) {
                AppLogger.logException(e)
                throw IllegalStateException(e)
            }
            manager.beginTransaction().run {
                add(dialogFragment, tag)
                // Allowing state loss lets the dialog be added even after the host saved its
                // state, but the transaction may then be lost on restore.
                commitAllowingStateLoss()
            }
        }
    }
}
