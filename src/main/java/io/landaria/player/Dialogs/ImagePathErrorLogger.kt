/*
 * RxJava error consumer that logs image-path lookup failures at error level, with the throwable
 * attached.
 */
package io.landaria.player.Dialogs

import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger

object ImagePathErrorLogger : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        AppLogger.error("Error during getting image path", e)
    }
}
