/*
 * Receives RxJava errors that reach the global handler and only prints them.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.printDebug

object ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printDebug()
    }
}
