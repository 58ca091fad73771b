/*
 * Logs the current state, then asks AbsWebViewController to destroy an idle web view, but only
 * when neither PlayingService is running nor MainActivity is started.
 */
package io.landaria.player.Services

import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.vk.api.AbsWebViewController

object DisposeWebViewRunnable: Runnable {
    override fun run() {
        AppLogger.warn("disposeRunnable fired ${PlayingService.isRunning}, isActivityStarted = ${MainActivity.isActivityStarted}")
        if (!PlayingService.isRunning && !MainActivity.isActivityStarted) {
            AbsWebViewController.destroyIfIdle()
        }
    }
}
