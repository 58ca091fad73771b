/*
 * Wraps a no-argument lambda so it can be passed as a Runnable.
 */
package io.landaria.player.Activities

internal class InvokeRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() {
        callback()
    }
}
