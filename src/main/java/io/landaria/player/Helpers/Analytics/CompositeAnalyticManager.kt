/*
 * Fans each event out to every wrapped manager in constructor order, passing the same parameter
 * block to each.
 */
package io.landaria.player.Helpers.Analytics

import android.os.Bundle

class CompositeAnalyticManager(private vararg val managers: AnalyticManager) : AnalyticManager {
    override fun sendEvent(eventName: String, block: ((Bundle) -> Unit)?) {
        managers.forEach { it.sendEvent(eventName, block) }
    }
}
