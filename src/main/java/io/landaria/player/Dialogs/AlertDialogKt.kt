package io.landaria.player.Dialogs

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.R

/**
 * Tells the user the theme needs premium. The positive button opens BuyActivity with the
 * theme-for-paid source as "source".
 */
fun FragmentActivity.showThemePremiumDialog() {
    val d = AlertDialog.newInstance(R.string.theme_for_paid, false,
        R.string.buy_learn_more, false)
    d.resultListener = {
        startActivity(Intent(this, BuyActivity::class.java).putExtra("source",
            AnalyticsEvents.THEME_FOR_PAID))
    }
    d.isCancelable = true
    d.show(supportFragmentManager, "AlertThemeIsForPremiumDialog")
}
