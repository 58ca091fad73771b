/*
 * Contract for analytics sinks: implementers supply sendEvent, taking an event name and an
 * optional block that fills a Bundle of parameters; the default helpers build on it.
 */
package io.landaria.player.Helpers.Analytics

import android.os.Bundle

interface AnalyticManager {
    fun logClickMenu(itemName: String) {
        sendEvent("clickMenu") {
            it.putString("itemName", itemName)
        }
    }

    fun sendEvent(eventName: String, block: ((Bundle) -> Unit)? = null)

    fun logActivated(source: String) {
        sendEvent("activated") {
            it.putString("way", source)
        }
    }
}
