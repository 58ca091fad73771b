package io.landaria.player.Activities

import io.landaria.player.App

/**
 * Screen change animations are left out while power saving also covers animations.
 */
object ActivityTransitions {
    fun isDisabled() = App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("poweranimations", true)
}
