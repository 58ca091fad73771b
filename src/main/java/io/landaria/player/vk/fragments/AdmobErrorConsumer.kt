/*
 * Logs any error raised while fetching the AdMob banner, and does nothing else with it.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.Helpers.AppLogger

internal object AdmobErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        AppLogger.error("Error during admob banner getting", throwable)
    }
}
