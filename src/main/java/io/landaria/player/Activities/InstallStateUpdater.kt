/*
 * Relabels the row's button as update and rebinds it to download, with invoking the binding itself
 * as the completion callback.
 */
package io.landaria.player.Activities

import io.landaria.player.R

internal class InstallStateUpdater(private val binding: ButtonStateBinder): () -> Unit {
    override fun invoke() {
        binding.holder.textInstall.setText(R.string.update)
        binding.canInstallState({ binding.downloadState(it) }, { binding() })
    }
}
