/*
 * A delayed task that clears ToastHelper.currentToast only if that field still holds this exact
 * toast instance.
 */
package io.landaria.player.Utils

import android.widget.Toast

internal class ToastHideTask(private val toast: Toast) : Runnable {
    override fun run() {
        if (ToastHelper.currentToast === toast) {
            ToastHelper.currentToast = null
        }
    }
}
