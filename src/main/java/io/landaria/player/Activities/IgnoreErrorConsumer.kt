package io.landaria.player.Activities

import io.reactivex.functions.Consumer

/**
 * Every Throwable given here is dropped without logging.
 */
object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // errors are deliberately ignored
    }
}
