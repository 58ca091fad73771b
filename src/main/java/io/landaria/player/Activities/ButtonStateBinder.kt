/*
 * Sets the label, background, text colour and click handler of one store entry's install button
 * from the entry's category and id. It can also run as a no-argument callback, so other steps can
 * call it again after the state changes. Theme entries show an update, applied or apply state. The
 * entry with id "vk" shows open or install and stays clickable. Any other entry is shown as
 * installed, with its click handler removed.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.R
import io.landaria.player.Apis.models.StoreCategory
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Utils.getColorCompat

// Listener that updates button per item state
internal class ButtonStateBinder(
        val adapter: StoreActivity.StoreAdapter,
        val holder: StoreActivity.StoreEntryHolder,
        private val category: StoreCategory?,
        val canInstallState: InstallButtonBinder,
        val downloadState: DownloadStarter,
        val item: StoreEntryData,
        val position: Int) : () -> Unit {

    override fun invoke() = applyButtonState()

    fun applyButtonState() {
        holder.textInstall.visibility = View.VISIBLE

        // A null category gives a null id, which falls into the else branch and is handled like
        // any non-theme entry.
        when (category?.id) {
            "themes" -> {
                // The same updater instance serves both the immediate path below and the later
                // callback, so both apply the same update look.
                val stateUpdater = InstallStateUpdater(this)
                // An update known at once takes priority over applied or apply; one that the
                // server reports later relabels the button through the callback.
                val needUpdate = adapter.activity.apkUrlsHolder.checkNeedUpdate(item, adapter.activity, UpdateStateCallback(stateUpdater))
                if (needUpdate) {
                    stateUpdater()
                } else if (item.isCurrentTheme) {
                    holder.textInstall.setBackgroundDrawable(createRoundedBackground(
                            adapter.activity.getColorCompat(R.color.accent),
                            adapter.activity.resources.getDimension(R.dimen.boundRadius)))
                    holder.textInstall.setText(R.string.applied)
                    holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.accent_text))
                    // The listener is cleared because the holder keeps whatever listener an
                    // earlier binding set. Without this, tapping an applied theme would still fire
                    // that old action.
                    holder.textInstall.setOnClickListener(null)
                } else {
                    holder.textInstall.setBackgroundResource(R.drawable.selector)
                    holder.textInstall.setText(R.string.apply)
                    holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.primary_text))
                    holder.textInstall.setOnClickListener(ApplyThemeClickListener(this))
                }
            }
            else -> {
                when (item.id) {
                    "vk" -> {
                        // Every Google Play build shows open. Other builds show open unless the
                        // vk_hidden preference is true, and it counts as false when unset. For
                        // example, a non-Play build with vk_hidden true shows install.
                        if (BuildConfig.GOOGLE_PLAY_VERSION || !App.preferences.getBoolean("vk_hidden", false)) {
                            holder.textInstall.setBackgroundResource(R.drawable.selector_start_playing)
                            holder.textInstall.setText(R.string.open)
                            holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.primary_text))
                        } else {
                            holder.textInstall.setBackgroundResource(R.drawable.selector)
                            holder.textInstall.setText(R.string.install)
                            holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.primary_text))
                        }
                        // Both vk looks share one listener, so what a tap does is decided in
                        // StoreItemClickListener, not by the label.
                        holder.textInstall.setOnClickListener(StoreItemClickListener(this))
                    }
                    else -> {
                        holder.textInstall.setBackgroundDrawable(createRoundedBackground(
                                adapter.activity.getColorCompat(R.color.accent),
                                adapter.activity.resources.getDimension(R.dimen.boundRadius)))
                        holder.textInstall.setText(R.string.installed)
                        holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.accent_text))
                        holder.textInstall.setOnClickListener(null)
                    }
                }
            }
        }
    }
}
