/*
 * Puts a row's install button into its active, white-on-green-drawable, clickable state. The click
 * behaviour depends on the category. For the themes category, it passes the completion callback to
 * the download state, which starts a download. For any other category, it opens the item's
 * download URL with a view intent.
 */
package io.landaria.player.Activities

import android.content.ActivityNotFoundException
import android.view.View
import io.landaria.player.Activities.StoreActivity.StoreAdapter
import io.landaria.player.Activities.StoreActivity.StoreEntryHolder
import io.landaria.player.Apis.models.StoreCategory
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.R
import io.landaria.player.Utils.getColorCompat
import io.landaria.player.Utils.StoreIntents

internal class InstallButtonBinder(private val adapter: StoreAdapter,
                                   private val holder: StoreEntryHolder,
                                   private val category: StoreCategory?,
                                   private val item: StoreEntryData): ((() -> Unit) -> Unit, () -> Unit) -> Unit {

    override fun invoke(downloadState: (() -> Unit) -> Unit, onItemInstalledAndAvailable: () -> Unit) =
            bindInstallButton(downloadState, onItemInstalledAndAvailable)

    private fun bindInstallButton(downloadState: (() -> Unit) -> Unit, onItemInstalledAndAvailable: () -> Unit) {
        holder.textInstall.setBackgroundResource(R.drawable.good_button)
        holder.textInstall.visibility = View.VISIBLE
        holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.white))
        holder.textInstall.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A null category makes this comparison false, so the click falls through to the
                // URL branch.
                if (category?.id == "themes") downloadState(onItemInstalledAndAvailable)
                else {
                    // A null or empty URL makes the click do nothing.
                    if (item.downloadUrl.isNullOrEmpty()) return
                    try {
                        adapter.activity.startActivity(StoreIntents.createViewIntent(item.downloadUrl))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }
}
