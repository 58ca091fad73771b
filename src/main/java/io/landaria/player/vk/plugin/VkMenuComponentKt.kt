/*
 * Holds the top-level VK login flow. logInVk starts the SDK login with a fixed scope list, and
 * onActivityResultVk takes the result. A non-empty token leads to a blocking progress dialog, then
 * web view controller setup and initialization, then VkLoginAction. After the profile is saved,
 * onVkLogIn posts the log-in event and initializes each API client that cannot make requests yet.
 */
package io.landaria.player.vk.plugin

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent

import androidx.fragment.app.Fragment

import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.data.VkAccount
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError

import org.greenrobot.eventbus.EventBus

fun onVkLogIn() {
    logIn()
}

fun isVkEnabled(): Boolean {
    return true
}

fun isLoggedIn(): Boolean = VkAccount.load().isAuthorized

/**
 * Whether the playing VK track is shown in the user's VK status, as VK last told it (in the
 * settings or with the track urls). VkBroadcastPlaybackListener sends tracks only while it is on.
 */
var isVkBroadcastEnabled = false

fun setBroadcast(enabled: Boolean) {
    isVkBroadcastEnabled = enabled
}

private fun logIn() {
    EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.vk_log_in"))
    // The log-in event goes out first. Each client is initialized only when it cannot make
    // requests yet.
    if (!VkPlugin.firstClient.canMakeRequests) {
        VkPlugin.firstClient.initialize().subscribeLoggingErrors()
    }
    if (!VkPlugin.secondClient.canMakeRequests) {
        VkPlugin.secondClient.initialize().subscribeLoggingErrors()
    }
}

fun Fragment.logInVk() {
    VKSdk.login(requireActivity(), "audio", "notify", "friends", "wall", "groups", "status", "offline")
}

fun Activity.onActivityResultVk(requestCode: Int,
                                resultCode: Int, data: Intent?): Boolean {
    val callback = object : VKCallback<VKAccessToken> {
        override fun onResult(res: VKAccessToken?) {
            AppLogger.warn("onResult vk " + res)
            // A null or empty token is ignored: no dialog appears and nothing else runs.
            if (res != null && !res.accessToken.isNullOrEmpty()) {
                val dialog = ProgressDialog(this@onActivityResultVk)
                dialog.setMessage(ResourceUtils.getStringById(2131230831))
                dialog.setCanceledOnTouchOutside(false)
                // The dialog cannot be cancelled, so only VkLoginAction's success path or
                // VkLoginErrorHandler dismisses it.
                dialog.setCancelable(false)
                dialog.show()
                AbsWebViewController.instance.setupWebView()

                // One handler serves both an initialization failure and a failed profile request.
                val errorHandler = VkLoginErrorHandler(dialog)
                AbsWebViewController.instance.initialize()
                        .subscribe(VkLoginAction(dialog, res, errorHandler),
                                VkLoginErrorConsumer(errorHandler))
            }
        }

        override fun onError(error: VKError?) {
            // Errors without a message show nothing.
            if (error?.errorMessage != null) {
                ToastHelper.showText(this@onActivityResultVk.getString(2131230780) + ": " + error.errorMessage)
            }
        }
    }

    // Returns the SDK's answer to whether it handled this request code.
    return VKSdk.onActivityResult(requestCode, resultCode, data, callback)
}
