/*
 * Checks, under Robolectric, when the plugin controller lists the VK plugin. A companion package
 * is faked into the shadow package manager, and then either a package-added broadcast or an
 * explicit reload makes the controller look again. The vk getter asks the controller on every
 * read, so each assertion sees the list as it is after the latest reload. tearDown closes any
 * MainActivity a test started and resets the shared VK state through VkBridgeKit.
 */
package io.landaria.player.plugin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.plugin.VkPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The Play build offers VK only while a companion app is installed and the user has not hidden it. */
@RunWith(RobolectricTestRunner::class)
class VkPluginAvailabilityTest {

    private val vk get() = App.pluginController.findPluginById(VkPlugin.pluginId)

    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // The ?. chain lets the tests that never build MainActivity skip this, because they leave
        // controller null.
        controller?.pause()?.stop()?.destroy()
        VkBridgeKit.reset()
    }

    @Test
    fun installingACompanionAppBringsVkIntoTheRunningPlayer() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity is already running before the package arrives, so the later assertion shows
        // that a running player picks up the install, not only a fresh start.
        assertNull(vk)

        VkBridgeKit.installCompanion("juicy.snare.music942")
        App.instance.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:juicy.snare.music942")))
        // Broadcast delivery is queued on the main looper, and idling it runs the receivers before
        // the check.
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(vk)
    }

    @Test
    fun hiddenVkOrAnUnknownAppLeavesOnlyTheLocalPlugin() {
        VkBridgeKit.installCompanion("ru.landaria.plugin.vkx")
        App.pluginController.reload()
        // With only this package name installed, the controller does not list VK.
        assertNull(vk)

        VkBridgeKit.installCompanion("ru.landaria.plugin.vk3")
        // commit() writes at once, so the reload right after it reads the new flag. The earlier
        // package is still installed alongside this one.
        App.preferences.edit().putBoolean("vk_hidden", true).commit()
        App.pluginController.reload()
        assertNull(vk)

        App.preferences.edit().putBoolean("vk_hidden", false).commit()
        App.pluginController.reload()
        assertNotNull(vk)
        // Once it is unhidden, VK is listed again, yet isAvailable is false in this setup.
        assertFalse(vk!!.isAvailable)
    }

    @Test
    fun turningVkOffInThePlayBuildAsksToUninstallTheCompanion() {
        VkBridgeKit.installCompanion("echo.vibro.turbo288")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        activity.toggleVkPlugin()

        // The toggle is expected to start an uninstall intent for the installed companion.
        // Robolectric records that intent instead of launching it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, intent.action)
        assertEquals("package:echo.vibro.turbo288", intent.dataString)
    }
}
