/*
 * Ignores the Throwable and runs the stored callback on any error it receives.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer

class ErrorCallbackConsumer(val callback: () -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        callback()
    }
}
