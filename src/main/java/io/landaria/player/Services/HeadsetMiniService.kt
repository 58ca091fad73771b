/*
 * Keeps a started service alive only to listen for wired-headset plug events and Bluetooth ACL
 * connections, passing them to HeadsetPlugUtils.handleIntent. It registers its receiver in
 * onCreate only when the "plugged play" or "Bluetooth connect" preference is on, and unregisters
 * it in onDestroy. startIfEnabled checks the same preferences with the same defaults before
 * starting it.
 */
package io.landaria.player.Services

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import io.landaria.player.App
import io.landaria.player.Utils.HeadsetPlugUtils

class HeadsetMiniService : Service() {

    companion object {
        val pluggedPlayKey = "headsetpluggedplay"
        val bluetoothConnKey = "bluetoothcon"

        /**
         * Started at boot before O, and from O on while the program is in the foreground; the
         * preference defaults match registerHeadsetReceiver.
         */
        fun startIfEnabled(context: Context) {
            if (App.preferences.getBoolean(bluetoothConnKey, false) || App.preferences.getBoolean(pluggedPlayKey, true))
                context.startService(Intent(context, HeadsetMiniService::class.java))
        }
    }

    private var headsetReceiver: BroadcastReceiver? = null
    /**
     * Reset on each registration so that exactly one plug event after registering is swallowed.
     */
    private var mPlugHandled = false

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        registerHeadsetReceiver()
    }

    private fun registerHeadsetReceiver() {
        val plugPlay = App.preferences.getBoolean(pluggedPlayKey, true)
        val bluetoothPlay = App.preferences.getBoolean(bluetoothConnKey, false)
        // With both options off nothing is registered, and headsetReceiver stays null, so
        // onDestroy skips unregistering.
        if (!plugPlay && !bluetoothPlay) return

        mPlugHandled = false
        headsetReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent?) {
                // The first headset plug event arrives right after registering and is skipped
                if (intent?.action == Intent.ACTION_HEADSET_PLUG && !mPlugHandled) {
                    mPlugHandled = true
                    return
                }
                // Every other event, including each Bluetooth ACL connection and later plug
                // changes, is forwarded.
                HeadsetPlugUtils.handleIntent(context, intent)
            }
        }
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        }
        registerReceiver(headsetReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        headsetReceiver?.let { unregisterReceiver(it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the system kills the service it is recreated, and onCreate registers the receiver
        // again.
        return Service.START_STICKY
    }
}
