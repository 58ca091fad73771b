/*
 * Starts activities, showing a toast instead of crashing when no app handles the intent, and
 * appends referral parameters to a URL, joined with & if it already has a query, else with ?.
 */
package io.landaria.player.Utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import io.landaria.player.R
import io.landaria.player.Services.CommonReceiver

fun Activity.startActivitySafe(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        ToastHelper.showResource(R.string.unable_complete_turn)
    }
}

fun String.addReferralToUrl(map: Map<String, String>): String {
    val symbol = when (this.contains("?")) {
        true -> "&"
        false -> "?"
    }

    return "$this$symbol${CommonReceiver.buildReferrerQuery(map)}"
}
