package io.landaria.player.plugin

import android.view.View
import io.landaria.player.BuildConfig
import org.solovyev.android.checkout.Billing

private var billingLog = true

/**
 * Debug builds only (BuildConfig.DEBUG): a long press on the view turns the billing library's log of the purchase
 * checks off or on. It touches no licence or purchase state.
 */
fun View.toggleLicenseDebug() {
    if (BuildConfig.DEBUG) setOnLongClickListener {
        billingLog = !billingLog
        Billing.setLogger(if (billingLog) Billing.newLogger() else null)
        true
    }
}
