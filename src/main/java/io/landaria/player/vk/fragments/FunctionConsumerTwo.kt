/*
 * The same lambda-to-Consumer adapter: accept passes each value, possibly null, straight to
 * callback.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer

internal class FunctionConsumerTwo(private val callback: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        callback(t)
    }
}
