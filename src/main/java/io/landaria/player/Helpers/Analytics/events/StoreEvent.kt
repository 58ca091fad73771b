/*
 * Companion holds string constants for store screen events, writable only inside the class.
 */
package io.landaria.player.Helpers.Analytics.events

open class StoreEvent : ScreenEvent() {
    companion object {
        var actionView = "action_view"
            private set

        var store = "store"
            private set
    }
}
