/*
 * Starts playback when a wired headset is plugged in or a Bluetooth device connects, depending on
 * two stored preferences. handleIntent takes the broadcast intent and does nothing during a phone
 * call or when both options are off. Playback starts only if PlayingService is not already
 * running.
 */
package io.landaria.player.Utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Services.PlayingService

object HeadsetPlugUtils {
    /**
     * Playing on Bluetooth connect is off unless the user turned it on, while playing on headset
     * plug-in is on by default.
     */
    private fun isBluetoothPlayEnabled() =
            App.preferences.getBoolean(HeadsetMiniService.bluetoothConnKey, false)

    private fun isHeadsetPlayEnabled() =
            App.preferences.getBoolean(HeadsetMiniService.pluggedPlayKey, true)

    /**
     * The action defaults to the intent's own action but can be passed separately by the caller.
     */
    fun handleIntent(context: Context, intent: Intent?, action: String? = intent?.action) {
        val headsetPlayEnabled = isHeadsetPlayEnabled()
        val bluetoothPlayEnabled = isBluetoothPlayEnabled()
        if ((!headsetPlayEnabled && !bluetoothPlayEnabled) || intent == null || action == null || DeviceUtils.phoneCallActive(context)) {
            return
        }

        fun handlePlay() {
            if (PlayingService.isRunning) return
            // In debug mode a play broadcast is sent instead of starting the service directly.
            if (AppSettings.debugMode) {
                context.sendBroadcast(Intent("io.landaria.player.action.play"))
            } else {
                val intent = Intent(context, PlayingService::class.java).setAction("io.landaria.player.action.play")
                // From Android O onward, a service started from the background must be started as
                // a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
        }

        when {
            headsetPlayEnabled && action == Intent.ACTION_HEADSET_PLUG -> {
                val state = intent.getIntExtra("state", 0)
                AppLogger.debug("#HeadsetPlugUtils handle headset connect, state = $state")
                // A "state" of 1 means the headset was plugged in; an unplug event (0) or a
                // missing extra does not start playback.
                if (state == 1) {
                    handlePlay()
                }
            }
            bluetoothPlayEnabled && action == BluetoothDevice.ACTION_ACL_CONNECTED -> {
                AppLogger.debug("#HeadsetPlugUtils handle bluetooth connect")
                handlePlay()
            }
        }
    }
}
