/*
 * Click listener that calls toggleVkPlugin on the binding adapter's activity, ignoring the clicked
 * view.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.plugin.toggleVkPlugin

internal class StoreItemClickListener(private val binding: ButtonStateBinder): View.OnClickListener {
    override fun onClick(view: View?) {
        binding.adapter.activity.toggleVkPlugin()
    }
}
