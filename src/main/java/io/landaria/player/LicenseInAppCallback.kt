/*
 * Turns a Play purchase snapshot into a license result for the main activity. The snapshot is
 * checked against two products in order. A match records that product as purchased and reports its
 * license. With no match, a remembered Play license leads to clearing both purchase records and
 * asking the checker to check purchases again. Without one, the license is locked and any earlier
 * error is shown.
 */
package io.landaria.player

import io.landaria.player.Datas.enums.LicenseUtils
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Utils.ToastHelper

class LicenseInAppCallback(
    private val checker: MainActivity.MainPackageLicenseChecker,
    private val previousError: String?
) : (GooglePlayPurchaseChecker.PurchaseSnapshot) -> Unit {

    override fun invoke(it: GooglePlayPurchaseChecker.PurchaseSnapshot) {
        onPurchasesChecked(it)
    }

    fun onPurchasesChecked(it: GooglePlayPurchaseChecker.PurchaseSnapshot) {
        // Order matters: all-inclusive is tested first, so a snapshot owning both products
        // resolves to AllInclusive, never Unlocked.
        when {
            it.isOwned("landaria_all_inclusive") -> {
                checker.activity.purchaseHelper.markSkuPurchased("landaria_all_inclusive", true)
                checker.activity.onLicenseResolved(ResolvedLicense.AllInclusive)
            }
            it.isOwned("landaria_premium") -> {
                checker.activity.purchaseHelper.markSkuPurchased("landaria_premium", true)
                checker.activity.onLicenseResolved(ResolvedLicense.Unlocked)
            }
            // Locks when neither product is owned and no Play purchase is remembered. A remembered
            // one that Play no longer confirms is forgotten, and the purchases are checked again.
            !LicenseUtils.isAvailable(GooglePlayPurchaseChecker.playerLicense) -> {
                securePreferences().putString("dialog_license", "no")
                checker.activity.onLicenseResolved(ResolvedLicense.Locked)
                // The toast appears only when an earlier error text was passed in; null shows
                // nothing.
                previousError?.let { ToastHelper.showLongText(it) }
            }
            else -> {
                checker.activity.purchaseHelper.markSkuPurchased("landaria_all_inclusive", false)
                checker.activity.purchaseHelper.markSkuPurchased("landaria_premium", false)
                checker.checkPurchases(previousError)
            }
        }
    }
}
