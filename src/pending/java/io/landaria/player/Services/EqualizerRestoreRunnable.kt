package io.landaria.player.Services

import io.landaria.player.App

object EqualizerRestoreRunnable : Runnable {
    override fun run() {
        // 100 is both the default and the skip value, so a stored level of 100 leaves the
        // equalizer untouched.
        val lastStoredLevel = App.preferences.getInt("equal21", 100)
        if (lastStoredLevel != 100) {
            PlayingService.equalizer.setLevel(PlayingService.equalizer.currentPreset, lastStoredLevel)
        }
    }
}
