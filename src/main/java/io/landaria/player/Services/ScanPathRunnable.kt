/*
 * When run, shows the stored path as toast text.
 */
package io.landaria.player.Services

import io.landaria.player.Utils.ToastHelper

class ScanPathRunnable(val path: String) : Runnable {
    override fun run() {
        ToastHelper.showText(path)
    }

}
