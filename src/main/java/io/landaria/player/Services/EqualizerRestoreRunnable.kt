package io.landaria.player.Services

import io.landaria.player.App
import io.landaria.player.Fragments.equalizer.EqualizerFragment

object EqualizerRestoreRunnable : Runnable {
    override fun run() {
        // 100 is both the default and the skip value, so a stored speed of 100 (x1.00) leaves
        // the channel untouched.
        val lastStoredLevel = App.preferences.getInt("equal21", 100)
        if (lastStoredLevel != 100) {
            PlayingService.player.setRate(PlayingService.player.getStreamHandle(),
                    Math.round(EqualizerFragment.progressToSpeed(lastStoredLevel) * 100))
        }
    }
}
