/*
 * Supplies the shared DisposeWebViewRunnable object each time it is invoked as a function.
 */
package io.landaria.player.Services

object DisposeRunnableProvider : () -> Runnable {
    override fun invoke(): Runnable = DisposeWebViewRunnable
}
