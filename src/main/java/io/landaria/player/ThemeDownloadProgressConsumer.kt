/*
 * Logs each progress value and moves the dialog from indeterminate to a fixed value, so the first
 * update switches its style.
 */
package io.landaria.player

import android.app.ProgressDialog
import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger

class ThemeDownloadProgressConsumer(private val dialog: ProgressDialog) : Consumer<Int> {

    override fun accept(integer: Int) {
        AppLogger.warn("download theme subscription it = $integer")
        dialog.isIndeterminate = false
        dialog.progress = integer
    }
}
