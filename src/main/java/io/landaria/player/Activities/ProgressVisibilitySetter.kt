/*
 * Shows or hides a row's progress bar. Hiding uses GONE, so the bar also gives up its layout
 * space.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.Activities.StoreActivity.StoreEntryHolder

internal class ProgressVisibilitySetter(private val holder: StoreEntryHolder) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) = setProgressVisible(visible)

    private fun setProgressVisible(visible: Boolean) {
        holder.progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
