/*
 * Hands each error from an Rx stream to printDebug and does nothing else.
 */
package io.landaria.player

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.printDebug

object ErrorLogConsumer : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        it.printDebug()
    }
}
