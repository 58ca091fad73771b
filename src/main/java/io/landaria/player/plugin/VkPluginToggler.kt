/*
 * Turns the Vk plugin on or off from an Activity. The Google Play build asks the system to
 * uninstall the first known companion package it finds installed. Other builds flip the vk_hidden
 * preference and post an event so that listeners can react.
 */
package io.landaria.player.plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.PackageUtils
import org.greenrobot.eventbus.EventBus

fun Activity.toggleVkPlugin() {
    if (BuildConfig.GOOGLE_PLAY_VERSION) {
        // Only the first installed package in KNOWN_PACKAGES order is offered for removal.
        val packageVk = PluginManager.getKnownPackages()
                .firstOrNull { PackageUtils.isInstalled(App.instance, it) }
        AppLogger.warn("toggleVkPlugin packageVk = $packageVk")
        if (packageVk != null) {
            val packageUri = Uri.fromParts("package", packageVk, null)
            // ACTION_DELETE with a package URI opens the system uninstall prompt, and the user
            // still has to confirm.
            startActivity(Intent(Intent.ACTION_DELETE, packageUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    } else {
        // Reads the current flag and writes its opposite; apply saves the change asynchronously.
        App.preferences
                .edit()
                .putBoolean("vk_hidden",
                        !App.preferences.getBoolean("vk_hidden", false))
                .apply()

        EventBus.getDefault()
                .post(BundleBuilder("io.landaria.player.action.vk_plugin_changed"))
    }
}
