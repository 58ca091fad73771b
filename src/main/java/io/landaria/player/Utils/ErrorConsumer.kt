/*
 * Wraps a Kotlin function as an Rx Consumer, passing each throwable straight to it.
 */
package io.landaria.player.Utils

import io.reactivex.functions.Consumer

internal class ErrorConsumer(private val function: (Throwable) -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        function(t)
    }
}
