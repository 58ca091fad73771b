package io.landaria.player.Activities

import io.landaria.player.App
import io.landaria.player.Datas.enums.LicenseUtils
import io.landaria.player.Datas.events.BundleBuilder
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.logger

/**
 * The timestamp is written before the license check. An unavailable license throws after it is
 * saved, and then no update or event happens.
 */
fun BaseActivity.onPremiumPurchasedAction() {
    logger().put(
        "dialog_license",
        "ok"
    )
    App.preferences
        .edit()
        .putLong("ltc", System.currentTimeMillis())
        .apply()
    val license = GooglePlayPurchaseChecker.getResolvedLicense()
    if (!LicenseUtils.isAvailable(license)) throw IllegalStateException()
    App.getLicenseHolder()
        .update(license)
    org.greenrobot.eventbus.c_2.b()
        .b(BundleBuilder("io.landaria.player.action.license_resolved"))
}
