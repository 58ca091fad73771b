/*
 * RxJava error consumer that logs failed remote tag saves at error level, with the throwable
 * attached.
 */
package io.landaria.player.Dialogs

import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger

object RemoteSaveErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        AppLogger.error("Error while remote saving tag", t)
    }
}
