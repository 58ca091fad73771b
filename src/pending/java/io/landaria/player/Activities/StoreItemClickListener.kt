package io.landaria.player.Activities

import android.view.View
import io.landaria.player.plugin.VkPluginToggler

internal class StoreItemClickListener(private val binding: ItemBinding): View.OnClickListener {
    override fun onClick(view: View?) {
        // Any tap toggles the VK plugin, whichever view was clicked.
        VkPluginToggler.toggleVkPlugin(binding.adapter.activity)
    }
}
