package io.landaria.player.Fragments

import android.view.View
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.App
import io.landaria.player.Utils.ToastHelper

/**
 * Debug button that resets the marketing dialog state stored in App.preferences.
 */
object ResetMarketingClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        MarketingDialogManager.reset(App.preferences)
        ToastHelper.showLongText("Reset marketing dialog finished")
    }
}
