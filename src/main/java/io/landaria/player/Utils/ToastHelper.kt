/*
 * Keeps at most one toast on screen app-wide. Each show method first cancels the toast held in
 * currentToast, then builds a new one, registers it through scheduleHide and shows it. A
 * ToastHideTask posted on App.handler later clears currentToast, unless a newer toast has replaced
 * it by then. Exceptions while building or showing a toast are swallowed; only showResource prints
 * them.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import android.widget.Toast
import io.landaria.player.App
import io.landaria.player.R

object ToastHelper {

    internal var currentToast: Toast? = null

    /**
     * The delay is 2 × 2000 = 4000 ms for short toasts and 3.5 × 2000 = 7000 ms for long ones.
     * Once it runs out, only the stored reference is cleared and the toast itself is not
     * cancelled.
     */
    private fun scheduleHide(toast: Toast): Toast {
        currentToast = toast

        val multiplier = when (toast.duration) {
            Toast.LENGTH_SHORT -> 2f
            else -> 3.5f
        }
        val delay = (multiplier * 2000).toInt()

        App.handler.postDelayed(ToastHideTask(toast), delay.toLong())
        return toast
    }

    fun cancel() {
        currentToast?.cancel()
        currentToast = null
    }

    @SuppressLint("ShowToast")
    fun showResource(res: Int) {
        try {
            cancel()
            val toast = scheduleHide(Toast.makeText(App.instance, res, Toast.LENGTH_SHORT))
            toast.show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    @SuppressLint("ShowToast")
    fun showText(message: String?) {
        // Null or empty messages return early and leave the current toast showing.
        if (message.isNullOrEmpty()) {
            return
        }

        try {
            cancel()
            val toast = scheduleHide(Toast.makeText(App.instance, message, Toast.LENGTH_SHORT))
            toast.show()
        } catch (e: Throwable) {
            // do nothing
        }

    }

    fun showGenericError() {
        showResource(R.string.notification_generic_error)
    }


    @SuppressLint("ShowToast")
    fun showLongResource(res: Int) {
        try {
            cancel()
            val toast = scheduleHide(Toast.makeText(App.instance, res, Toast.LENGTH_LONG))
            toast.show()
        } catch (e: Throwable) {
            // do nothing
        }

    }

    @SuppressLint("ShowToast")
    fun showLongText(message: String) {
        try {
            cancel()
            val toast = scheduleHide(Toast.makeText(App.instance, message, Toast.LENGTH_LONG))
            toast.show()
        } catch (e: Throwable) {
            // do nothing
        }

    }

}
