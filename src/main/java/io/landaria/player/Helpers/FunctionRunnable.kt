/*
 * Adapts a no-argument Kotlin lambda to Runnable, discarding whatever the lambda returns.
 */
package io.landaria.player.Helpers

private class FunctionRunnable(private val function: () -> Any): Runnable {
    override fun run() {
        function()
    }
}
