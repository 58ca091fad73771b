/*
 * Accepts any Throwable and does nothing with it.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        // no-op
    }
}
