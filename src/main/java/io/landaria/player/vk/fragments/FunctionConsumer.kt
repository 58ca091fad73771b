/*
 * Adapts a Kotlin lambda to an RxJava Consumer, forwarding every accepted value, null included.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer

internal class FunctionConsumer(private val callback: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        callback(t)
    }
}
