package io.landaria.player.Activities

import android.view.View
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.R
import io.landaria.player.Apis.models.StoreCategory
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Utils.CompatUtils

// Listener that updates button per item state
class ButtonStateBinder(
        private val adapter: StoreActivity.StoreAdapter,
        private val holder: StoreActivity.StoreItemHolder,
        private val category: StoreCategory?,
        private val canInstallState: InstallButtonBinder,
        private val downloadState: DownloadStarter,
        private val item: StoreEntryData,
        private val position: Int) : () -> Unit {

    override fun invoke() = applyButtonState()

    /**
     * Every branch sets background, text, text colour and click listener, so a reused holder keeps
     * nothing from the item it showed before.
     */
    fun applyButtonState() {
        holder.installText.visibility = View.VISIBLE

        // A null category falls through to the non-theme branch.
        when (category?.id) {
            "themes" -> {
                val stateUpdater = InstallStateUpdater(this)
                // The callback is handed over whether or not a download is running. While one
                // runs, the in-progress state takes priority over applied or apply.
                val nowDownloading = adapter.activity.apkUrlsHolder.checkDownloading(item, adapter.activity, UpdateStateCallback(stateUpdater))
                if (nowDownloading) {
                    stateUpdater.showInstallState()
                } else if (item.isCurrentTheme) {
                    holder.installText.setBackgroundDrawable(createRoundedBackground(
                            CompatUtils.getColorCompat(adapter.activity, R.color.accent),
                            adapter.activity.resources.getDimension(R.dimen.boundRadius)))
                    holder.installText.setText(R.string.applied)
                    holder.installText.setTextColor(CompatUtils.getColorCompat(adapter.activity, R.color.accent_text))
                    holder.installText.setOnClickListener(null)
                } else {
                    holder.installText.setBackgroundResource(R.drawable.selector)
                    holder.installText.setText(R.string.apply)
                    holder.installText.setTextColor(CompatUtils.getColorCompat(adapter.activity, R.color.primary_text))
                    holder.installText.setOnClickListener(ApplyThemeClickListener(this))
                }
            }
            else -> {
                when (item.id) {
                    "vk" -> {
                        // In the Play build the item always shows open. Otherwise it shows install
                        // only when the "vk_hidden" preference is true. Both cases share one
                        // listener.
                        if (BuildConfig.GOOGLE_PLAY_VERSION || !App.preferences.getBoolean("vk_hidden", false)) {
                            holder.installText.setBackgroundResource(R.drawable.selector_start_playing)
                            holder.installText.setText(R.string.open)
                            holder.installText.setTextColor(CompatUtils.getColorCompat(adapter.activity, R.color.primary_text))
                        } else {
                            holder.installText.setBackgroundResource(R.drawable.selector)
                            holder.installText.setText(R.string.install)
                            holder.installText.setTextColor(CompatUtils.getColorCompat(adapter.activity, R.color.primary_text))
                        }
                        holder.installText.setOnClickListener(StoreItemClickListener(this))
                    }
                    else -> {
                        // Any other non-theme item reaching here is shown as installed and is not
                        // clickable.
                        holder.installText.setBackgroundDrawable(createRoundedBackground(
                                CompatUtils.getColorCompat(adapter.activity, R.color.accent),
                                adapter.activity.resources.getDimension(R.dimen.boundRadius)))
                        holder.installText.setText(R.string.installed)
                        holder.installText.setTextColor(CompatUtils.getColorCompat(adapter.activity, R.color.accent_text))
                        holder.installText.setOnClickListener(null)
                    }
                }
            }
        }
    }
}
