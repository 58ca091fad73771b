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

class WebViewVkController : AbsWebViewController() {

    private var connectivityReceiver: BroadcastReceiver? = null

    override val clientName: String
        get() = "Landaria"

    override val startUrl: String
        get() = "https://vk.com/edit?act=personal"

    override fun isSiteUrl(url: String?): Boolean {
        return url != null && url.contains("vk.com") &&
                !url.contains("m.vk.com") && !url.contains("oauth.vk.com")
    }

    override fun requiresAuth() = true

    init {
        if (VkAccount.instance.isAuthorized()) {
            setupWebView()
        }
    }

    override fun onDataInitialized(json: String) {
        val isAuth = try {
            JSONObject(json).getBoolean("isAuth")
        } catch (e: JSONException) {
            false
        }
        handler.post {
            try {
                if (isAuth) {
                    resumeRequests()

                    val plugin = VkPlugin.service
                    if (plugin.isActive()) {
                        plugin.reset()
                    }
                    subscribeLoggingErrors(plugin.initialize())
                } else {
                    dataInitialized?.onError(NeedAuthException())
                    ToastHelper.instance.showLongText(ResourceUtils.instance.getStringById(R.string.need_authorize_vk))
                    VkMenuComponent.onAuthRequired()
                }
            } catch (e: JSONException) {
                reportOrPrint(e)
                dataInitialized?.onError(e)
            } finally {
                dataInitialized = null
            }
        }
    }

    override fun destroyIfIdle(): Boolean {
        if (connectivityReceiver != null) {
            try {
                App.instance.unregisterReceiver(connectivityReceiver)
            } catch (e: Exception) {
                reportOrPrint(e)
            }
            connectivityReceiver = null
        }
        return super.destroyIfIdle()
    }

    override fun setupWebView() {
        super.setupWebView()
        connectivityReceiver = object : BroadcastReceiver() {

            private var firstCallNetwork = false

            override fun onReceive(context: Context, intent: Intent?) {
                if (intent?.action != null) {
                    when (intent.action) {
                        ConnectivityManager.CONNECTIVITY_ACTION -> {
                            AppLogger.warn("js: onConnectivityChange firstCallNetwork = $firstCallNetwork, hasInternet = ${DeviceUtils.instance.isNetworkConnected()}, ${isCanMakeRequests()}")
                            if (!firstCallNetwork) {
                                firstCallNetwork = true
                                return
                            }
                            if (DeviceUtils.instance.isNetworkConnected()) {
                                reloadIfConnected()
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        App.instance.registerReceiver(connectivityReceiver, filter)
    }

    // пересоздаёт вебвью и заново инициализирует контроллер
    fun recreateWebView() {
        setCanMakeRequests(false)
        failAllRequests(Exception())
        webView.destroy()
        setWebView(VkWebView(MutableContextWrapper(App.instance)))
        initWebView()
        setupWebView()
        subscribeLoggingErrors(initialize())
    }

    fun reloadIfConnected() {
        if (isCanMakeRequests()) {
            recreateWebView()
        }
    }
}
