/*
 * An RxJava mapping function that ignores its Boolean input and always returns false.
 */
package io.landaria.player.vk.api

import io.reactivex.functions.Function

object AlwaysFalse : Function<Boolean, Boolean> {
    override fun apply(it: Boolean) = false
}
