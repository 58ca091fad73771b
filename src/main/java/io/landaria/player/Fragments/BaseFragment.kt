/*
 * Base for the app's fragments. It inflates layoutId and passes the view to initView inside
 * createSafely, which hands any failure to a ThemedActivity host instead of crashing. setState and
 * putFilter store arguments and return the fragment for chaining. Between onResume and onPause the
 * fragment registers a popup-menu listener with its AbsMainActivity so that menu clicks reach
 * onOptionsItemSelected. switchContent swaps the fragment shown in the main container.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ThemedActivity
import io.landaria.player.App
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService

abstract class BaseFragment : Fragment() {
    /**
     * Kept as one field so that onPause removes the same listener instance that onResume added.
     */
    private val menuItemClickListener = PopupMenu.OnMenuItemClickListener {
        return@OnMenuItemClickListener onOptionsItemSelected(it)
    }

    abstract val layoutId: Int

    /**
     * The nullable cast yields null when there is no activity, but it throws if the host is a
     * different activity type.
     */
    val mainActivity: MainActivity?
        get() = activity as MainActivity?

    val absActivity: AbsMainActivity?
        get() = activity as AbsMainActivity?

    open val isUnavailable: Boolean
        get() = !isAdded || activity == null || view == null

    /**
     * Only list fragments save their scroll position here; subclasses may override this.
     */
    open fun refreshIfList() {
        if (this is AbsListFragment<*, *, *>)
            this.saveScrollPosition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createSafely {
            val view = inflater.inflate(layoutId, container, false)
            initView(view, savedInstanceState)
            return@createSafely view
        }
    }

    /**
     * Stores the state under "extra.state". Returns this so calls can be chained. The JVM name
     * keeps clear of the setter of AbsListFragment.state.
     */
    @JvmName("putState")
    fun setState(state: AbsState<*>): BaseFragment {
        this.putArgs { putParcelable("extra.state", state) }
        return this
    }

    protected open fun initView(view: View, savedInstanceState: Bundle?) {  }

    /**
     * With a ThemedActivity host, the failure is logged and reported and null is returned, so
     * onCreateView gives no view. With any other host, the failure is rethrown wrapped in a
     * RuntimeException.
     */
    fun <T> createSafely(createView: () -> T?): T? {
        try {
            return createView()
        } catch (e: Throwable) {
            val activity = activity
            if (activity is ThemedActivity) {
                AppLogger.logArgs("theme", "onFailedToLoadTheme in fragment = ${this::class.java.simpleName}")
                activity.onThemeLoadFailed(e)
                return null
            } else {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Without addToBack, the whole back stack is popped first, so the new fragment becomes the
     * root. If committing throws IllegalStateException, for example after the state was saved, the
     * switch is silently dropped.
     */
    fun switchContent(fragment: Fragment, addToBack: Boolean = false) {
        val fragmentManager = activity!!.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        try {
            if (addToBack) transaction.addToBackStack(null)
            else fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            transaction.replace(R.id.frgmCont_Main, fragment)

            transaction.commit()
        } catch (ignore: IllegalStateException) {
        }
    }

    fun putFilter(filter: String?): BaseFragment {
        putArgs { putString("filter", filter) }
        return this
    }

    /**
     * Starts PlayingService through App.instance rather than the fragment's activity, with the
     * given action string.
     */
    fun sendAction(action: String) {
        App.instance.startService(Intent(App.instance, PlayingService::class.java).setAction(action))
    }

    override fun onResume() {
        super.onResume()
        this.absActivity?.addMenuItemListener(menuItemClickListener)
    }

    override fun onPause() {
        super.onPause()
        this.absActivity?.removeMenuItemListener(menuItemClickListener)
    }

    /**
     * Does nothing unless the host is an AbsMainActivity.
     */
    protected fun notifyActivity(tag: String, title: Int, isEdit: Boolean) {
        absActivity?.setTitleAndIcon(tag, title, isEdit)
    }
}
