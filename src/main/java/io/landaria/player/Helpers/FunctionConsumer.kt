/*
 * Adapts a Kotlin lambda to RxJava's Consumer, calling it on each accepted value and ignoring its
 * result.
 */
package io.landaria.player.Helpers

import io.reactivex.functions.Consumer

private class FunctionConsumer(private val function: (t: Any?) -> Any): Consumer<Any?> {
    override fun accept(opt: Any?) {
        function(opt)
    }
}
