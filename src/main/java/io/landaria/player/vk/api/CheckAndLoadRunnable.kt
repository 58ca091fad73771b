/*
 * Starts controller initialization when run, ignoring both completion and errors.
 */
package io.landaria.player.vk.api

internal class CheckAndLoadRunnable(private val outer: CheckAndLoad) : Runnable {
    override fun run() {
        outer.scope.controller.initialize().subscribe(EmptyAction, IgnoreError)
    }
}
