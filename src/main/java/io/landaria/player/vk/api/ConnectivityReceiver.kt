/*
 * Listens for connectivity-change broadcasts and tells the web view controller when the network is
 * connected. The first broadcast this receiver gets is only recorded. Each later one calls
 * onNetworkAvailable, but only if the device then reports a connection.
 */
package io.landaria.player.vk.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.DeviceUtils

internal class ConnectivityReceiver(private val outer: WebViewController) : BroadcastReceiver() {
    /**
     * Stays false until the first connectivity broadcast arrives.
     */
    private var firstCallNetwork: Boolean = false

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action == null) return
        when (intent.action) {

            ConnectivityManager.CONNECTIVITY_ACTION -> {

                AppLogger.info("js: onConnectivityChange firstCallNetwork = $firstCallNetwork, hasInternet = ${DeviceUtils.isNetworkConnected()}, ${outer.isWebViewReady()}")

                // Skips the first broadcast, so only later changes reach onNetworkAvailable.
                if (!firstCallNetwork) {
                    firstCallNetwork = true
                } else if (DeviceUtils.isNetworkConnected()) {
                    outer.onNetworkAvailable()
                }
            }
        }
    }

}
