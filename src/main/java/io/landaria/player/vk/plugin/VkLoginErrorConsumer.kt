/*
 * Wraps VkLoginErrorHandler as an RxJava Consumer for use as a subscribe error callback.
 */
package io.landaria.player.vk.plugin

import io.reactivex.functions.Consumer

internal class VkLoginErrorConsumer(private val errorHandler: VkLoginErrorHandler) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        errorHandler(t)
    }
}
