/*
 * Rx error sink that always prints the throwable for debugging and, when built with notifyDesktop
 * set, first passes it to the toast error handler.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.printDebug

internal class ErrorLoggingConsumer(private val notifyDesktop: Boolean) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (notifyDesktop) {
            Errors.toastErrorHandler.invoke(t)
        }
        t.printDebug()
    }
}
