/*
 * Ignores the QueueInfo content and runs the stored callback whenever a value arrives.
 */
package io.landaria.player.Services

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.states.QueueInfo

class SuccessCallbackConsumer(val callback: () -> Unit) : Consumer<QueueInfo> {
    override fun accept(t: QueueInfo) {
        callback()
    }
}
