package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.landaria.player.R
import io.reactivex.disposables.Disposable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher
import uk.co.senab.actionbarpulltorefresh.library.listeners.RefreshListener

/**
 * Base for dialogs whose content loads through a pull-to-refresh gesture and may fail.
 * onViewCreated builds the attacher and header transformer and reads the theme flags, so
 * subclasses must let it run before using the refresh or error helpers. A subclass stores its
 * RxJava subscription with setDisposable so cancelRequest can dispose of it. onError drops the
 * subscription, stops refreshing and shows the error view with the throwable's message. The error
 * view is inflated from a stub on first use and retinted whenever the color filter changes.
 */
abstract class PullableDialog : BaseColoredDialog(), RefreshListener {
    protected lateinit var viewStub: ViewStub
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher
    protected lateinit var headerTransformer: HeaderTransformer
    private var errorView: View? = null
    private var tintErrorBackground: Boolean = false
    private var headerTinted: Boolean = false
    /**
     * The pending request, if any; it is cleared by cancelRequest after disposal and by onError.
     */
    private var disposable: Disposable? = null

    protected open fun isPullEnabled(): Boolean {
        return true
    }

    protected open fun cancelRequest() {
        disposable?.dispose()
        disposable = null
    }

    /**
     * A ViewStub can be inflated only once, so later calls just make the existing error view
     * visible again.
     */
    protected fun showErrorView() {
        if (errorView == null) {
            errorView = viewStub.inflate()
            // Tints right after inflation, because earlier filter changes found no error view to
            // tint.
            tintErrorBackground(AbsMainActivity.colorFilter)
        } else {
            errorView!!.visibility = View.VISIBLE
        }
    }

    protected fun hideErrorView() {
        if (errorView != null) {
            errorView!!.visibility = View.GONE
        }
    }

    private fun tintErrorBackground(colorFilter: ColorFilter?) {
        if (errorView != null && tintErrorBackground) {
            val errorViewBackground = errorView!!.findViewById<ImageView>(R.id.errorViewBackground)
            errorViewBackground.colorFilter = colorFilter
        }
    }

    protected fun completeRefresh() {
        pullToRefreshAttacher.setRefreshComplete()
        // Once a refresh succeeds, the attacher no longer holds the error view set by
        // showErrorMessage.
        pullToRefreshAttacher.setErrorView(null)
    }

    protected fun showErrorResource(title: Int, subTitle: Int) {
        showErrorMessage(title, getString(subTitle))
    }

    /**
     * Inflates or shows the error view first, so the non-null assertions on errorView below hold.
     */
    protected fun showErrorMessage(title: Int, subTitle: String) {
        showErrorView()
        pullToRefreshAttacher.setErrorView(errorView)
        val textTitle = errorView!!.findViewById(R.id.errorViewTextTitle) as TextView
        val textSubTitle = errorView!!.findViewById(R.id.errorViewTextSubTitle) as TextView
        textTitle.setText(title)
        textSubTitle.text = subTitle
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        tintErrorBackground(colorFilter)
        if (headerTinted) {
            // Only when the theme asks for a tinted header, the progress bar takes the activity's
            // theme color rather than the passed filter.
            headerTransformer.setProgressBarColor(AbsMainActivity.themeColor)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewStub = view.findViewById(R.id.errorStub) as ViewStub
        tintErrorBackground = ResourceUtils.resolveBooleanAttr(com.landaria.player.R.attr.needTintErrorBackground, activity!!)
        headerTinted = ResourceUtils.resolveBooleanAttr(com.landaria.player.R.attr.tintPTRHeader, activity!!)
        headerTransformer = HeaderTransformer()
        // isPullEnabled is read once here, so overriding it only affects attachers created after
        // the override is in place.
        pullToRefreshAttacher = AbsThemedDialog.createAttacher(view, this,
                headerTransformer, headerTinted, activity!!, isPullEnabled())
    }

    protected fun setDisposable(disposable: Disposable?) {
        this.disposable = disposable
    }

    protected open fun onError(throwable: Throwable) {
        // The stream has already ended with this error, so the reference is only dropped, not
        // disposed.
        disposable = null
        pullToRefreshAttacher.setRefreshing(false)
        showErrorMessage(R.string.something_went_wrong, Errors.getThrowableMessage(throwable))
    }
}
