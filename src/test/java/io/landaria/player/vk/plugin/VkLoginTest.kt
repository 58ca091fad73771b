/*
 * Drives MainActivity under Robolectric through a VK login that starts from the VK tab of the menu
 * and ends with no account stored. Before the activity is built, the test writes
 * staticApi/getAnalytics.json into a temporary folder, installs the companion package, reloads the
 * plugins, and records the marketing dialog time and the showcase flag. The tab's click must start
 * VK's SDK activity for a result. A saved SDK token and an OK result then start the second step
 * under a LandariaServer built on that folder, and the test waits for its progress dialog to
 * close.
 */
package io.landaria.player.vk.plugin

import android.app.Activity
import android.content.Intent
import android.view.View
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKSdk
import com.vk.sdk.VKServiceActivity
import io.landaria.player.App
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.data.VkAccount
import io.landaria.replacement.LandariaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Logging in from the VK tab of the menu: VK's SDK login, then the VK page, whose script needs the key. */
@RunWith(RobolectricTestRunner::class)
class VkLoginTest {

    @get:Rule
    val folder = TemporaryFolder()

    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // controller is still null when a test fails before the activity is built, so ?. skips the
        // teardown; otherwise the activity goes through pause, stop and destroy in Android's
        // order.
        controller?.pause()?.stop()?.destroy()
        // Drops the SDK token the test saves, so it cannot carry into the next test.
        VKSdk.logout()
        VkBridgeKit.reset()
    }

    @Test
    fun loginFromTheMenuTabWithoutTheScriptKeyEndsInItsErrorAndStaysLoggedOut() {
        File(folder.root, "staticApi").mkdirs()
        // The value is written as a quoted JSON string, so a reader of this file gets a string and
        // not an object.
        File(folder.root, "staticApi/getAnalytics.json").writeText("\"c2NyaXB0\"")
        VkBridgeKit.installCompanion("ru.landaria.plugin.vk")
        App.pluginController.reload()
        // commit writes synchronously, unlike apply, so both values are stored before setup()
        // creates the activity.
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller!!.get()

        activity.findViewById<View>(R.id.tabVk)!!.performClick()
        // The result is null if the click started no activity for a result, and the next line then
        // fails the test.
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(VKServiceActivity::class.java.name, login.intent.component!!.className)

        // VK's own login page (outside) leaves its token with the SDK and answers OK.
        VKAccessToken.tokenFromParameters(mapOf("access_token" to "token", "user_id" to "7", "expires_in" to "0")).save()
        LandariaServer(folder.root).use {
            // Replays the SDK activity finishing with RESULT_OK and an empty Intent, inside use so
            // the server is still open while the activity handles it.
            shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
            val progress = ShadowDialog.getLatestDialog()
            assertTrue(progress.isShowing)
            VkBridgeKit.idleUntil { !progress.isShowing }

            assertFalse(progress.isShowing)
            // The toast must match exactly the text Errors builds for an ArithmeticException with
            // the message "/ by zero".
            assertEquals(Errors.getThrowableMessage(ArithmeticException("/ by zero")), ShadowToast.getTextOfLatestToast())
            assertFalse(VkAccount.load().isAuthorized)
        }
    }
}
