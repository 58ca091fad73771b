/*
 * Completes a premium purchase for an activity. It marks the license dialog as done in secure
 * preferences and stamps the "ltc" time. It then installs the Play purchase license on the App and
 * posts a license_resolved event over EventBus.
 */
package io.landaria.player.Activities

import io.landaria.player.App
import io.landaria.player.Datas.enums.LicenseUtils
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.securePreferences
import org.greenrobot.eventbus.EventBus

fun BaseActivity.onPremiumPurchasedAction() {
    securePreferences().putString(
        "dialog_license",
        "ok"
    )
    App.preferences
        .edit()
        .putLong("ltc", System.currentTimeMillis())
        .apply()
    val license = GooglePlayPurchaseChecker.playerLicense
    // Throws when the license is not available, after both preference writes have already
    // happened.
    if (!LicenseUtils.isAvailable(license)) throw IllegalStateException()
    App.instance.license = license
    EventBus.getDefault()
        .post(BundleBuilder("io.landaria.player.action.license_resolved"))
}
