/*
 * Lets the user link a Google or VK account by building a prefixed key ("gp_" plus the picked
 * Google account name, "vk_" plus the VK user id) and running the subclass's checkBoundTask on it.
 * The "bindElseAlready" argument picks the mode: when true the current accountName is sent along
 * and a positive answer calls onAlreadyBound, otherwise null is sent and onNewBound is called.
 * inProgress and the pull-to-refresh spinner allow a single check at a time. VK keys reach
 * checkBound either directly, when already authorized, or through an EventBus message after login.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.plugin.VkPlugin
import io.landaria.player.vk.plugin.logInVk
import io.landaria.player.vk.plugin.onActivityResultVk

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import com.google.android.gms.common.AccountPicker

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

abstract class BaseBoundKeyDialog : AbsThemedDialog(), View.OnClickListener {
    protected lateinit var pullToRefreshAttacher: PullToRefreshAttacher
    protected lateinit var bindKey: String
    protected var inProgress: Boolean = false
    /**
     * Read once in onCreate from the arguments; it also picks the hint text in onViewCreated.
     */
    protected var bindElseAlready: Boolean = false
        private set

    override val layoutId: Int
        get() = R.layout.dialog_connect

    protected abstract val accountName: String?

    private fun checkBound(key: String) {
        // Drops a second request while one is running; onClick also checks this, but the EventBus
        // path relies on this guard alone.
        if (inProgress) {
            return
        }
        inProgress = true
        bindKey = key
        pullToRefreshAttacher.setRefreshing(true)
        val account = if (bindElseAlready)
            accountName
        else
            null
        // bindUntilEvent disposes the subscription at ON_DESTROY, so neither callback touches the
        // dialog after that.
        checkBoundTask(account, key).io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ b ->
                    inProgress = false
                    pullToRefreshAttacher.setRefreshing(false)
                    if (b != null && b) {
                        if (bindElseAlready)
                            onAlreadyBound()
                        else
                            onNewBound()
                    } else {
                        // In the already-bound mode any non-true answer means not bound; in the
                        // new-bind mode null means not bound and false shows the
                        // already-has-account message.
                        if (bindElseAlready)
                            ToastHelper.showText(getString(R.string.user_is_not_bound))
                        else
                            if (b == null)
                                ToastHelper.showText(getString(R.string.user_is_not_bound))
                            else
                                ToastHelper.showText(getString(R.string.user_already_has_account))
                    }
                }, {
                    // Errors reset the same state as success so the next tap is accepted again.
                    inProgress = false
                    pullToRefreshAttacher.setRefreshing(false)
                    Errors.toastErrorHandler.invoke(it)
                })
    }

    protected abstract fun onAlreadyBound()
    protected abstract fun onNewBound()

    protected abstract fun checkBoundTask(account: String?, bindKey: String): Observable<Boolean>

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 423 matches the request code passed in onClick, and "authAccount" carries the picked
        // account name; any other result goes to the VK login handler.
        if (requestCode == 423 && resultCode == Activity.RESULT_OK) {
            checkBound("gp_${data!!.getStringExtra("authAccount")}")
        } else {
            activity?.onActivityResultVk(requestCode, resultCode, data)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pullToRefreshAttacher = attachPullToRefresh(view, null)
        view.findViewById<View>(R.id.linGpConnect).setOnClickListener(this)
        if (App.pluginController.findPluginById(VkPlugin.pluginId) == null) {
            view.findViewById<View>(R.id.linearVk).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.linearVk).setOnClickListener(this)
        }

        val textBound = view.findViewById<TextView>(R.id.textBound)
        if (bindElseAlready) {
            textBound.text = getString(R.string.text_already_bound)
        } else {
            textBound.text = getString(R.string.text_need_bind)
        }
        // Paired with unregister in onDestroyView, so VK login messages only arrive while the view
        // exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments!!
        bindElseAlready = args.getBoolean("bindElseAlready")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View) {
        if (inProgress) return
        when (v.id) {
            R.id.linGpConnect -> {
                try {
                    // Restricts the picker to Google accounts; a device without the picker
                    // activity lands in the catch.
                    val intent = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
                    startActivityForResult(intent, 423)
                } catch (e: ActivityNotFoundException) {
                    ToastHelper.showText(getString(R.string.error) + ": " + e.message)
                }

            }
            R.id.linearVk -> {
                val account = VkAccount.load()
                // An unauthorized VK account starts login instead; the check then continues from
                // onMessageReceived when the login message arrives.
                if (account.isAuthorized) {
                    checkBound("vk_${account.userId}")
                } else {
                    logInVk()
                }
            }
        }
    }

    @Subscribe
    fun onMessageReceived(event: BundleBuilder) {
        when (event.message) {
            "io.landaria.player.action.vk_log_in" -> checkBound("vk_${VkAccount.load().userId}")
        }
    }
}
