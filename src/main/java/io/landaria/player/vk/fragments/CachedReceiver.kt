/*
 * When a broadcast arrives and the network is connected, it unregisters itself, clears the
 * fragment's receiverRegistered flag and loads the pending feed if the fragment still has a view.
 */
package io.landaria.player.vk.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.landaria.player.App
import io.landaria.player.Utils.DeviceUtils

class CachedReceiver(private val fragment: NewsVkFragment) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (DeviceUtils.isNetworkConnected()) {
            fragment.receiverRegistered = false
            App.instance.unregisterReceiver(this)

            fragment.view?.let {
                fragment.loadPendingFeed(it)
            }
        }
    }
}
