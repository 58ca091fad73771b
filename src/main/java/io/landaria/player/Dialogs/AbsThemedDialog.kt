/*
 * Provides the base for dialogs that inflate a layout chosen by a subclass under the current
 * theme, plus a helper that builds a pull-to-refresh attacher for such a view. createContentView
 * removes the window title, inflates layoutId, stores the dark-theme attribute in a field that
 * isDarkTheme returns, and tints one text view when that attribute is set. attachPullToRefresh
 * calls createAttacher with a fresh header transformer and passes the colored-pull-to-refresh
 * attribute as its darkTheme flag, so the progress bar color follows that attribute rather than
 * the dialog's own dark flag. isDarkTheme is meaningful only after createContentView has run.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ThemedActivity
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import uk.co.senab.actionbarpulltorefresh.library.listeners.RefreshListener

abstract class AbsThemedDialog : BaseDialog() {

    companion object {

        fun createAttacher(
                view: View, refreshListener: RefreshListener?,
                headerTransformer: HeaderTransformer, darkTheme: Boolean, activity: Activity, hasLayout: Boolean): PullToRefreshAttacher {
            val builder = Options.Builder()
            builder.headerTransformer(headerTransformer)
            builder.headerLayout(R.layout.pull_to_refresh_header)
            val options = builder.build()
            // The attacher is bound to the asymetric_container child, and the cast fails if the
            // view has no such child.
            val attacher = PullToRefreshAttacher(activity, options, view.findViewById<View>(R.id.asymetric_container) as FrameLayout)
            attacher.setRefreshListener(refreshListener)
            // With hasLayout, the ptr_layout is wired to the attacher and every child becomes
            // pullable; if that layout is absent the step is skipped without error.
            if (hasLayout) {
                val ptrLayout = view.findViewById<PullToRefreshLayout>(R.id.ptr_layout)
                if (ptrLayout != null) {
                    ptrLayout.setPullToRefreshAttacher(attacher)
                    ptrLayout.addAllChildrenAsPullable()
                }
            }
            // When true, the bar uses the app-wide theme color; otherwise it uses the activity's
            // colorAccent attribute.
            if (darkTheme) {
                headerTransformer.setProgressBarColor(AbsMainActivity.themeColor)
            } else {
                headerTransformer.setProgressBarColor(ResourceUtils.resolveColor(R.attr.colorAccent, activity))
            }
            return attacher
        }
    }

    /**
     * Stays false until createContentView resolves the theme attribute.
     */
    private var darkTheme: Boolean = false

    /**
     * Each read casts the host activity again, so it throws if the host is absent or of another
     * type.
     */
    val absMainActivity: AbsMainActivity
        get() = activity as AbsMainActivity

    val mainActivity: MainActivity
        get() = activity as MainActivity

    abstract val layoutId: Int

    protected fun isDarkTheme(): Boolean {
        return darkTheme
    }

    protected fun attachPullToRefresh(view: View, listener: RefreshListener?): PullToRefreshAttacher {
        return createAttacher(view, listener, HeaderTransformer(), ResourceUtils.resolveBooleanAttr(R.attr.stColoredPullToRefresh, activity!!), activity!!, true)
    }

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        // The no-title feature must be requested before the window gets content, so it comes ahead
        // of inflation.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        try {
            val view = inflater.inflate(layoutId, group, false)
            // Read only after a successful inflate, so a failed inflate leaves the flag unchanged.
            darkTheme = ResourceUtils.resolveBooleanAttr(R.attr.stThemeDark, activity!!)
            if (darkTheme) {
                val textView = view.findViewById<TextView>(R.id.edtKey)
                textView?.setTextColor(AbsMainActivity.themeColor)
            }
            return view
        } catch (e: Throwable) {
            // A themed activity handles the failure itself, anything else crashes
            val activity = this.activity
            if (activity is ThemedActivity) {
                activity.onThemeLoadFailed(e)
            } else {
                throw RuntimeException(e)
            }
            // Reached only when a ThemedActivity has taken the failure, leaving the dialog with no
            // content view.
            return null
        }
    }
}
