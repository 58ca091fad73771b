/*
 * An Rx Action that shows a long toast for a fixed string resource each time it runs.
 */
package io.landaria.player.Utils

import io.reactivex.functions.Action

internal object ErrorToastTask : Action {
    override fun run() {
        ToastHelper.showLongResource(2131230783)
    }
}
