/*
 * Debug click handler. When daysSinceFirstOpen is at most 3, it stores a first-open time 4 days
 * after now. Whether or not that happens, it then puts AbsWebViewController.instance into debug
 * mode and shows a long toast.
 */
package io.landaria.player.Fragments

import android.view.View
import io.marketing.dialogs.DialogUtils
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.vk.api.AbsWebViewController

class VkEnableClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        if (DialogUtils.daysSinceFirstOpen(App.preferences) <= 3) {
            App.preferences.edit().putLong("time_on_first_open",
                    System.currentTimeMillis() + MainActivity.daysToMillis(4)).apply()
        }
        AbsWebViewController.instance.setDebugMode(true)
        ToastHelper.showLongText("Отладка ВК включена")
    }
}
