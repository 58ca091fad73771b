package io.landaria.player.vk.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.landaria.player.App
import io.landaria.player.Utils.DeviceUtils

class PartDataReceiver internal constructor(private val provider: PartDataReceiverProvider): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts are ignored while offline. Once online, the receiver unregisters itself and
        // resumes loading through loadPartData.
        if (DeviceUtils.isNetworkConnected()) {
            provider.adapter.receiverRegistered = false
            App.instance.unregisterReceiver(this)
            provider.adapter.loadPartData()
        }
    }
}
