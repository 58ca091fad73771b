package io.landaria.player.Fragments.local

import io.marketing.dialogs.DialogUtils
import io.landaria.player.App

/**
 * Runs [block] at most once per [interval], tracking timestamp
 * under [prefKey].
 */
fun runIfIntervalPassed(block: () -> Unit, prefKey: String, interval: Long = DialogUtils.getDayMillis().toLong()) {
    val lastRefreshTime= App.preferences.getLong(prefKey, 0L)
    val now = System.currentTimeMillis()
    // Strict comparison: a call exactly one interval later does not run. An unset key reads as 0,
    // so the first call runs.
    if (lastRefreshTime + interval < now) {
        block()
        // Written only after block returns, so a throwing block is retried on the next call.
        App.preferences.edit().putLong(prefKey, now).apply()
    }
}

/**
 * Runs [block] exactly once ever (gate is `<KEY> == false` then flipped on).
 * Returns true if [block] actually ran, false if the gate was already set.
 */
fun runOnce(block: () -> Unit, prefKey: String): Boolean {
    if (App.preferences.getBoolean(prefKey, false)) return false
    block()
    // Set only after block completes, so an exception leaves the gate open.
    App.preferences.edit().putBoolean(prefKey, true).apply()
    return true
}
