package io.landaria.player

import io.landaria.player.Datas.enums.LicenseUtils
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Utils.ToastHelper

/**
 * Called with the purchase snapshot; ownership is checked in order and only the first matching
 * branch runs.
 */
class LicenseInAppCallback(
    private val checker: MainActivity.MainPackageLicenseChecker,
    private val previousError: String?
) : (GooglePlayPurchaseChecker.PurchaseSnapshot) -> Unit {

    override fun invoke(it: GooglePlayPurchaseChecker.PurchaseSnapshot) {
        onPurchasesChecked(it)
    }

    fun onPurchasesChecked(it: GooglePlayPurchaseChecker.PurchaseSnapshot) {
        when {
            // All-inclusive is checked before premium, so a user who owns both resolves to
            // AllInclusive.
            it.isOwned("landaria_all_inclusive") -> {
                checker.activity.purchaseHelper.setPurchased("landaria_all_inclusive", true)
                checker.activity.onLicenseResolved(ResolvedLicense.AllInclusive)
            }
            it.isOwned("landaria_premium") -> {
                checker.activity.purchaseHelper.setPurchased("landaria_premium", true)
                checker.activity.onLicenseResolved(ResolvedLicense.Unlocked)
            }
            // Locks only when neither product is owned and the skin SKUs are unavailable;
            // otherwise it checks purchases again.
            !LicenseUtils.isAvailable(GooglePlayPurchaseChecker.SkinProvider.skus) -> {
                securePreferences().putString2("dialog_license", "no")
                checker.activity.onLicenseResolved(ResolvedLicense.Locked)
                // With a null previousError no toast is shown.
                previousError?.let { ToastHelper.instance.showLongText(it) }
            }
            else -> checker.activity.purchaseHelper.checkPurchases(0)
        }
    }
}
