/*
 * Holds one Throwable and passes it to Errors.toastErrorHandler when run.
 */
package io.landaria.player.Dialogs

import io.landaria.player.Utils.Errors

class ErrorReportingRunnable(
        private val e: Throwable
) : Runnable {
    override fun run() = Errors.toastErrorHandler(e)
}
