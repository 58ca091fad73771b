package io.landaria.player.vk.plugin

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent

import androidx.fragment.app.Fragment

import io.landaria.player.Datas.Events.BundleBuilder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.sdk.VKAccessToken
import io.landaria.player.vk.sdk.VKCallback
import io.landaria.player.vk.sdk.VKSdk
import io.landaria.player.vk.sdk.api.VKError

import org.greenrobot.eventbus.EventBus

fun onVkLogIn() {
    logIn()
}

fun isVkEnabled(): Boolean {
    return true
}

/**
 * The login event is posted first so the menu switches to item 3. Each client that cannot make
 * requests yet is then initialized, and errors are only logged.
 */
private fun logIn() {
    EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.vk_log_in"))
    if (!VkPlugin.firstClient.isCanMakeRequests) {
        VkPlugin.firstClient.initialize().subscribeLoggingErrors()
    }
    if (!VkPlugin.secondClient.isCanMakeRequests) {
        VkPlugin.secondClient.initialize().subscribeLoggingErrors()
    }
}

/**
 * Starts SDK login with these scopes. The result comes back through onActivityResultVk.
 */
fun Fragment.logInVk() {
    VKSdk.login(this, "audio", "notify", "friends", "wall", "groups", "status", "offline")
}

/**
 * Returns whether VKSdk handled the request. A null or empty token is ignored without any message.
 */
fun Activity.onActivityResultVk(requestCode: Int,
                                resultCode: Int, data: Intent?): Boolean {
    val callback = object : VKCallback<VKAccessToken> {
        override fun onResult(res: VKAccessToken?) {
            AppLogger.warn("onResult vk " + res)
            if (res != null && !res.accessToken.isNullOrEmpty()) {
                // The dialog cannot be cancelled by the user. VkLoginAction dismisses it on
                // success and VkLoginErrorHandler on any failure.
                val dialog = ProgressDialog(this@onActivityResultVk)
                dialog.setMessage(ResourceUtils.getStringById(2131230831))
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(false)
                dialog.show()
                AbsWebViewController.instance.setupWebView()

                val errorHandler = VkLoginErrorHandler(dialog)
                AbsWebViewController.instance.initialize()
                        .subscribe(VkLoginAction(dialog, res, errorHandler),
                                VkLoginErrorConsumer(errorHandler))
            }
        }

        override fun onError(error: VKError?) {
            // Errors without a message show no toast.
            if (error?.errorMessage != null) {
                ToastHelper.showText(this@onActivityResultVk.getString(2131230780) + ": " + error.errorMessage)
            }
        }
    }

    return VKSdk.onActivityResult(requestCode, resultCode, data, callback)
}
