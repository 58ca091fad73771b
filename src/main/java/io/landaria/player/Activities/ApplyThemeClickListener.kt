/*
 * On click, applies the item's theme. With no package names it loads a built-in theme by resource
 * id. Otherwise it loads the first listed package that is installed, or falls back to the item's
 * downloaded data file. Each successful path posts a theme-applied event and refreshes the whole
 * list, while a missing file only redraws the clicked row.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Utils.PackageUtils
import org.greenrobot.eventbus.EventBus

internal class ApplyThemeClickListener(private val binding: ButtonStateBinder): View.OnClickListener {
    override fun onClick(v: View) {
        val item = binding.item
        val activity = binding.adapter.activity
        // первое установленное на устройстве имя пакета из списка
        var packageName: String? = null
        val parts = item.packageNames
        // An empty list means a built-in theme. Otherwise firstOrNull picks the first installed
        // entry, e.g. [a, b] with only b installed gives b, and none installed gives null.
        packageName = if (!parts.isEmpty()) {
            parts.firstOrNull { PackageUtils.isInstalled(activity, it) }
        } else {
            val themeRes: Int = item.themeRes
            App.instance.loadDefaultTheme(themeRes)
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
            activity.adapter?.notifyDataSetChanged()
            return
        }
        // The in-app id is passed only when it is among the purchased SKUs, otherwise null.
        if (packageName != null) {
            // пакет присутствует на устройстве
            App.instance.loadSkin(null,
                               packageName,
                               true, 0,
                               if (activity.purchasedSkus.contains(item.inAppId)) item.inAppId else null)
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
            activity.adapter?.notifyDataSetChanged()
        } else {
            val skinFile = item.dataFile
            if (skinFile.exists()) {
                // The list is non-empty on this branch, so first() cannot throw here.
                App.instance.loadSkin(skinFile,
                                   item.packageNames.first(),
                                   true,
                                   0,
                                   if (activity.purchasedSkus.contains(item.inAppId)) item.inAppId else null)
                EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
                activity.adapter?.notifyDataSetChanged()
            } else {
                // With no package and no file, nothing is applied, and only this row is redrawn.
                activity.adapter?.notifyItemChanged(binding.position)
            }
        }
    }
}
