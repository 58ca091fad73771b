/*
 * On a theme download error, it shows the error as a toast and then closes the progress dialog.
 */
package io.landaria.player

import android.app.ProgressDialog
import io.reactivex.functions.Consumer
import io.landaria.player.Utils.Errors

class ThemeDownloadErrorConsumer(private val dialog: ProgressDialog) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Errors.toastErrorHandler(e)
        dialog.dismiss()
    }
}
