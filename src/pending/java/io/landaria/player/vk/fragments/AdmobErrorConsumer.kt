package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.Logger

/**
 * Banner load failures are only logged, and loading goes on without it.
 */
internal object AdmobErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        Logger.error("Error during admob banner getting", throwable)
    }
}
