/*
 * Supplies a Callable that always answers false, whatever the input.
 */
package io.landaria.player.vk.fragments

import java.util.concurrent.Callable

internal object FalseCallable : Callable<Boolean> {
    override fun call(): Boolean {
        return false
    }
}
