/*
 * Decides whether a store entry still has to be downloaded. If it does, this either rejoins a
 * running download or offers a download button. Once the entry counts as present, it hands off to
 * the ButtonStateBinder.
 */
package io.landaria.player.Activities

import io.landaria.player.R
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Utils.PackageUtils

internal class CheckInstallAndDownload(private val adapter: StoreActivity.StoreAdapter,
                              private val item: StoreEntryData,
                              private val onItemInstalledAndAvailable: ButtonStateBinder,
                              private val holder: StoreActivity.StoreEntryHolder,
                              private val canInstallState: InstallButtonBinder,
                              private val downloadState: DownloadStarter): () -> Unit {

    override fun invoke() = checkInstallAndDownload()

    fun checkInstallAndDownload() {
        // True when the entry lists no packages, when any listed package is installed, or when its
        // data file exists. An empty package list is enough on its own.
        val needInstall = item.packageNames.isEmpty() || item.packageNames.any{ PackageUtils.isInstalled(adapter.activity, it) }
                || item.dataFile.exists()
        if (needInstall) {
            onItemInstalledAndAvailable.applyButtonState()
            return
        }

        // A download already tracked under this id is rejoined rather than started again.
        if (adapter.activity.downloadObservables.containsKey(item.id)) {
            downloadState { onItemInstalledAndAvailable.applyButtonState() }
        } else {
            holder.textInstall.setText(R.string.download)
            canInstallState({ downloadState(it) }, { onItemInstalledAndAvailable.applyButtonState() })
        }
    }
}
