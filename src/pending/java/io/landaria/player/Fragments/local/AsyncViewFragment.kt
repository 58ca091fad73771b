/*
 * Provides a fragment base that returns an empty vertical LinearLayout at once and, on first
 * creation, inflates the content layout off the main thread before adding it. While no content
 * view exists the fragment reports itself unavailable. onLayoutReady(true) is called when the
 * content is attached and the fragment has been shown, from whichever of the two happens last.
 * Restored instances inflate synchronously through the base class instead.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.AppLogger

abstract class AsyncViewFragment : BaseFragment() {
    lateinit var root: LinearLayout
    private var contentView: View? = null
    /**
     * True until the first show; tells the inflation callback whether it must report the layout as
     * ready itself.
     */
    private var layoutPending = true

    open fun onLayoutReady(firstTime: Boolean) {}

    override fun isUnavailable(): Boolean {
        return super.isUnavailable() || contentView == null
    }

    open fun addContentView() {
        // Inserted at index 0 with zero height and weight 1, so the content fills the vertical
        // space left by other children of root.
        root.addView(contentView, 0, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun onShowFirst() {
        super.onShowFirst()
        if (contentView != null) {
            onLayoutReady(layoutPending)
        }
        layoutPending = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (savedInstanceState == null) {
            // First creation inflates the content in the background; restored instances inflate right away.
            scheduleAction {
                val t = System.currentTimeMillis()
                // root serves only as the parent for layout params; addContentView attaches the
                // view afterwards.
                AsyncLayoutInflater(context!!).inflate(layoutId, root) { view, _, _ ->
                    AppLogger.warn("time: async inflating of ${this.javaClass.simpleName} took = ${System.currentTimeMillis() - t}")
                    setContentView(view)
                    // If the fragment became unavailable while inflating, the view is stored but
                    // neither attached nor passed to onViewCreated.
                    if (!isUnavailable()) {
                        addContentView()
                        // Called by hand for the inflated content view; the bundle is always null
                        // on this path.
                        onViewCreated(view, savedInstanceState)
                        if (!layoutPending) onLayoutReady(true)
                    }
                }
            }
        } else {
            contentView = super.onCreateView(inflater, container, savedInstanceState)
            addContentView()
        }
        return root
    }

    fun getContentView(): View? {
        return contentView
    }

    fun setContentView(contentView: View?) {
        this.contentView = contentView
    }
}
