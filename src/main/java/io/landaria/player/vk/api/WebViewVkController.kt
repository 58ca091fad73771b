/*
 * Controls the WebView for the signed-in VK desktop site. The page reports through
 * onDataInitialized whether the user is signed in. If so, queued requests resume and the mobile
 * controller is restarted. If not, the pending initialization fails with NeedAuthException and the
 * account is logged out. Setting up the WebView also registers a ConnectivityReceiver, which
 * destroyIfIdle removes again.
 */
package io.landaria.player.vk.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.net.ConnectivityManager
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.reportOrPrint
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.vk.api.exceptions.NeedAuthException
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.plugin.VkMenuComponent
import io.landaria.player.vk.plugin.VkPlugin
import org.json.JSONException
import org.json.JSONObject

class WebViewVkController : AbsWebViewController(), WebViewController {

    /**
     * Kept so the receiver can be unregistered before a new one is registered, or when the
     * controller goes idle; null means none is registered.
     */
    private var connectivityReceiver: BroadcastReceiver? = null

    override val clientName: String
        get() = "Landaria"

    override val startUrl: String
        get() = "https://vk.com/edit?act=personal"

    /**
     * Only desktop pages count; m.vk.com and oauth.vk.com are excluded even though they contain
     * vk.com.
     */
    override fun isSiteUrl(url: String?): Boolean {
        return url != null && url.contains("vk.com") &&
                !url.contains("m.vk.com") && !url.contains("oauth.vk.com")
    }

    override fun requiresAuth() = true

    init {
        // Without a saved authorized account the WebView is not set up here, so no receiver is
        // registered yet.
        if (VkAccount.load().isAuthorized) {
            setupWebView()
        }
    }

    override fun onDataInitialized(json: String) {
        // Unparseable JSON or a missing isAuth key counts as not signed in.
        val isAuth = try {
            JSONObject(json).getBoolean("isAuth")
        } catch (e: JSONException) {
            false
        }
        handler.post {
            try {
                if (isAuth) {
                    resumeRequests()

                    val plugin = VkPlugin.vkMobileWebViewController
                    // A mobile controller that is already active is reset first, so initialize
                    // starts it afresh each time this page signs in.
                    if (plugin.isActive()) {
                        plugin.reset()
                    }
                    plugin.initialize().subscribeLoggingErrors()
                } else {
                    dataInitialized?.onError(NeedAuthException())
                    ToastHelper.showLongText(ResourceUtils.getStringById(R.string.need_authorize_vk))
                    VkMenuComponent.logOut()
                }
            } catch (e: JSONException) {
                e.reportOrPrint()
                dataInitialized?.onError(e)
            } finally {
                // Cleared in finally, so the pending initialization gets at most one answer
                // whichever branch runs.
                dataInitialized = null
            }
        }
    }

    override fun destroyIfIdle(): Boolean {
        // Unregister failures are reported and ignored; the field is cleared before the base class
        // decides on destruction.
        if (connectivityReceiver != null) {
            try {
                App.instance.unregisterReceiver(connectivityReceiver)
            } catch (e: Exception) {
                e.reportOrPrint()
            }
            connectivityReceiver = null
        }
        return super.destroyIfIdle()
    }

    override fun setupWebView() {
        super.setupWebView()
        // Any earlier receiver is unregistered before the new one is created and registered for
        // connectivity changes.
        connectivityReceiver?.let {
            try {
                App.instance.unregisterReceiver(it)
            } catch (e: Exception) {
                e.reportOrPrint()
            }
        }
        connectivityReceiver = ConnectivityReceiver(this)

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        App.instance.registerReceiver(connectivityReceiver, filter)
    }

    // пересоздаёт вебвью и заново инициализирует контроллер
    fun recreateWebView() {
        // Requests are stopped and failed before the old WebView is destroyed, so no subscriber
        // waits on it.
        canMakeRequests = false
        failAllRequests(Exception())
        webView.destroy()
        webView = VkWebView(MutableContextWrapper(App.instance))
        // The order is initWebView, then setupWebView, which also re-registers the receiver, then
        // initialize; errors from initialize are only logged.
        initWebView()
        setupWebView()
        initialize().subscribeLoggingErrors()
    }

    /**
     * Readiness here is only the canMakeRequests flag.
     */
    override fun isWebViewReady() = canMakeRequests

    // The connection is back: a page that was ready is loaded again.
    override fun onNetworkAvailable() {
        // A controller that is not ready is left untouched.
        if (canMakeRequests) {
            recreateWebView()
        }
    }
}
