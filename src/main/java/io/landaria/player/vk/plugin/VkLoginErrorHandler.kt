/*
 * Ends a failed VK login: it dismisses the progress dialog first, then passes the throwable to
 * Errors.toastErrorHandler.
 */
package io.landaria.player.vk.plugin

import android.app.ProgressDialog

import io.landaria.player.Utils.Errors

internal class VkLoginErrorHandler(private val progressDialog: ProgressDialog) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        progressDialog.dismiss()
        Errors.toastErrorHandler(throwable)
    }
}
