/*
 * Downloads a store item and drives one row's progress UI from the activity's download observable.
 * When invoked with a completion callback, it first turns the button grey, labels it as
 * downloading and removes its click listener. It then subscribes. Progress updates the text and
 * bar. An error shows a toast and re-enables the button with a retry that calls execute again.
 * Completion runs the callback. Each UI write checks that the holder's tag still equals the
 * captured position, because the holder may have been rebound to another row meanwhile.
 */
package io.landaria.player.Activities

import android.view.View
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.landaria.player.Activities.StoreActivity.StoreAdapter
import io.landaria.player.Activities.StoreActivity.StoreEntryHolder
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.R
import io.landaria.player.Utils.getColorCompat
import io.landaria.player.Utils.Errors

internal class DownloadStarter(private val adapter: StoreAdapter,
                               private val holder: StoreEntryHolder,
                               private val setProgressBarVisibility: ProgressVisibilitySetter,
                               private val item: StoreEntryData,
                               private val position: Int,
                               private val canInstallState: InstallButtonBinder
): (() -> Unit) -> Unit {
    override fun invoke(onItemInstalledAndAvailable: () -> Unit) = execute(onItemInstalledAndAvailable)

    private fun execute(onItemInstalledAndAvailable: () -> Unit) {
        holder.textProgressLeft.visibility = View.VISIBLE
        holder.textProgressRight.visibility = View.VISIBLE
        setProgressBarVisibility(true)
        holder.textProgressLeft.text = "0%"
        holder.progressBar.progress = 0
        holder.textInstall.setBackgroundDrawable(createRoundedBackground(adapter.activity.getColorCompat(R.color.gray),
                adapter.activity.resources.getDimension(R.dimen.button_corners_radius)))
        holder.textInstall.setText(R.string.downloading)
        holder.textInstall.setTextColor(adapter.activity.getColorCompat(R.color.white40))
        holder.textInstall.setOnClickListener(null)

        val downloadProgress = adapter.activity.getDownloadObservable(item)
        // Read once at start. If more than one download was registered then, completion does not
        // auto-click the button.
        val moreThanOneDownload = adapter.activity.downloadObservables.size > 1
        downloadProgress
                .doFinally(Action {
                    if (holder.itemView.getTag() as Int? == position &&
                            !adapter.activity.isDestroyed()) {
                        holder.textProgressLeft.visibility = View.GONE
                        holder.textProgressRight.visibility = View.GONE
                        setProgressBarVisibility(false)
                    }
                })
                .subscribe(Consumer<Int> {
                    // Values are percentages, e.g. 42 sets the text to "42%" and the bar progress
                    // to 42.
                    if (holder.itemView.getTag() as Int? == position) {
                        holder.textProgressLeft.text = "$it%"
                        holder.progressBar.progress = it
                    }
                }, Consumer<Throwable> {
                    Errors.toastErrorHandler(it)
                    if (holder.itemView.getTag() as Int? == position &&
                            !adapter.activity.isDestroyed()) {
                        holder.textInstall.setText(R.string.try_install_one_more)
                        // The retry lambda takes the completion callback and restarts this same
                        // download with it.
                        canInstallState({ execute(it) }, onItemInstalledAndAvailable)
                    }
                }, Action {
                    // скачали все шмоты
                    onItemInstalledAndAvailable()
                    // The automatic click happens only when no downloads remain, no other download
                    // was counted at start, the row is unchanged and the activity is alive.
                    if (adapter.activity.downloadObservables.size == 0 && !moreThanOneDownload &&
                            holder.itemView.getTag() as Int? == position &&
                            !adapter.activity.isDestroyed()) {
                        holder.textInstall.performClick()
                    }
                })
    }
}
