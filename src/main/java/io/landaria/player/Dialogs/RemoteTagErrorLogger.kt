/*
 * Logs only the message of a failed remote tag read, at debug level and without the throwable, so
 * the caller's array is left unfilled.
 */
package io.landaria.player.Dialogs

import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger

object RemoteTagErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        AppLogger.debug("Error while reading remote tag: ${error.message}")
    }
}
