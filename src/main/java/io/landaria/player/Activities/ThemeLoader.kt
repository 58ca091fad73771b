/*
 * Decides whether a store theme may be applied, using a license check, and reports the result
 * through two callbacks. Call setCallbacks before load, or the outcomes are dropped because both
 * callbacks are nullable. load either starts a LicenseChecker or reports success at once. Answers
 * then arrive through the LicenseCallback methods or through an activity result passed to
 * handleActivityResult. Purchased themes fall back to success when the check fails or has no
 * service.
 */
package io.landaria.player.Activities

import android.content.Intent
import io.landaria.player.AbsMainActivity
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.LicenseChecker
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils

class ThemeLoader(val theme: StoreEntryData) : LicenseChecker.LicenseCallback {

    private var onSuccess: (() -> Unit)? = null
    private var onFailure: ((String) -> Unit)? = null
    /**
     * Created only by startLoading, so handleActivityResult does nothing before load has started a
     * check.
     */
    private var helper: LicenseChecker? = null

    private fun startLoading() {
        helper = LicenseChecker(theme.ruPackage, this)
        helper!!.checkLicense()
    }

    fun load() {
        // The check is skipped only when offline and the theme is purchased. Offline and not
        // purchased still runs the check.
        if (DeviceUtils.isNetworkConnected() || !theme.isPurchased) {
            startLoading()
        } else {
            onSuccess?.invoke()
        }
    }

    override fun onLicenseError(errorCode: Int) {
        AppLogger.info("applicationError_theme errorCode = $errorCode")
        // A purchased theme stays usable on a license error; otherwise the error code is appended
        // to a failure message.
        if (theme.isPurchased) {
            onSuccess?.invoke()
        } else {
            onFailure?.invoke(ResourceUtils.getStringById(2131230968) + " " + errorCode)
        }
    }

    override fun onLicenseErrorMessage(reason: Int, msg: String?) {
        AppLogger.info("onResponse_theme reason = $reason msg = $msg")
        // A null message becomes empty, so the failure text ends in a space and nothing more.
        val message = msg ?: ""

        when {
            reason == LicenseChecker.TYPE_B -> {
                // Stores "ok" under the theme id plus the shared key suffix before reporting
                // success.
                securePreferences().putString(theme.id + AbsMainActivity.keySuffix, "ok")
                onSuccess?.invoke()
            }

            reason == LicenseChecker.CODE_DEFAULT_ERROR -> {
                onFailure?.invoke(ResourceUtils.getStringById(2131230966))
            }

            reason == LicenseChecker.CODE_NO_SERVICE -> {
                if (theme.isPurchased) {
                    onSuccess?.invoke()
                } else {
                    onFailure?.invoke(ResourceUtils.getStringById(2131230968) + " " + message)
                }
            }

            else -> {
                // Any reason not matched above fails with a fixed text.
                onFailure?.invoke("invalid response")
            }
        }

    }

    fun handleActivityResult(intent: Intent) {
        helper?.handleLicenseResponse(intent)
    }

    fun setCallbacks(onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        this.onSuccess = onSuccess
        this.onFailure = onFailure
    }
}
