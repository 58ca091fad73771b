/*
 * Finishes a VK login once the web view controller has initialized: it requests the user's
 * profile, then dismisses the progress dialog, saves the profile, token and user id to the stored
 * account, and runs the app-wide login steps. A failed request goes to the shared error handler
 * instead.
 */
package io.landaria.player.vk.plugin

import android.app.ProgressDialog

import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.data.VkAccount
import com.vk.sdk.VKAccessToken

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

internal class VkLoginAction(private val progressDialog: ProgressDialog,
                             private val response: VKAccessToken, private val errorHandler: VkLoginErrorHandler) : Action {

    override fun run() {
        VkApi.getUserInfo().subscribeOnAndObserveMain()
                .subscribe(Consumer<Profile> { user ->
                    AppLogger.warn("user id = " + user)
                    progressDialog.dismiss()
                    VkAccount.load()
                            .updateProfile(user, response.accessToken, user.id)
                    onVkLogIn()
                }, Consumer<Throwable> { errorHandler(it) })
    }
}
