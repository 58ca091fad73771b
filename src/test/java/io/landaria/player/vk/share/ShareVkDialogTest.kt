/*
 * Shows ShareVkDialog for the post wall-5_10 over MainActivity, with user 77 logged in and the
 * shared bridge taking requests, then types a comment and taps share. Each answer waits until the
 * bridge's web view has loaded a script calling Landaria.<method>(, takes the fingerprint from it
 * and calls the JsBridge registered as "android" with the JSON under that fingerprint. The publish
 * box is answered first, and its hash h42 must show up in the repost call. The repost answer
 * becomes the LikeRepostInfo given to the result listener.
 */
package io.landaria.player.vk.share

import android.view.View
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.api.JsBridge
import io.landaria.player.vk.dialogs.ShareVkDialog
import io.landaria.player.vk.fragments.LikeRepostInfo
import io.landaria.player.vk.offline.VkOfflineKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sharing a post to one's wall asks VK for the publish box, then reposts with its hash and the comment. */
@RunWith(RobolectricTestRunner::class)
class ShareVkDialogTest {
    private val bridge get() = AbsWebViewController.instance

    @After
    fun tearDown() = VkOfflineKit.reset()

    /** Waits for the page to be sent [method] and answers it as the page script does. */
    private fun answer(method: String, json: String): String {
        var script: String? = null
        VkOfflineKit.idleUntil { shadowOf(bridge.webView).lastLoadedUrl?.takeIf { "Landaria.$method(" in it }?.also { script = it } != null }
        // Takes the last quoted string before ");}" ending the script: for a script ending
        // ,"fp");} it yields fp. If no matching script arrived in time, script is null and !!
        // fails the test.
        val fingerprint = Regex("\"([^\"]*)\"\\);\\s*\\}").find(script!!)!!.groupValues[1]
        (shadowOf(bridge.webView).getJavascriptInterface("android") as JsBridge).onGetResult(json, fingerprint)
        return script!!
    }

    @Test
    fun shareToWallRepostsWithTheComment() {
        VkOfflineKit.logIn(77)
        bridge.canMakeRequests = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var result: LikeRepostInfo? = null
        val dialog = ShareVkDialog.newInstance("wall-5_10").apply { setResultListener { result = it } }
        dialog.show(activity.supportFragmentManager, "ShareVkDialog")
        // With a predicate of false this is a fixed wait of 10 rounds, each about 50 ms of looper
        // clock plus a 50 ms sleep, so the dialog has its view before requireView.
        VkOfflineKit.idleUntil(10) { false }
        dialog.requireView().findViewById<android.widget.EditText>(R.id.repostComment).setText("listen")
        dialog.requireView().findViewById<View>(R.id.buttonShare).performClick()

        answer("vk_publishBox", """{"response":{"shHash":"h42"}}""")
        val repost = answer("vk_repost", """{"like_num":4,"like_my":false,"share_num":9,"share_my":true}""")
        VkOfflineKit.idleUntil { result != null }

        // The arguments must be the post id, the typed comment, an empty string, user 77 and the
        // hash from the first answer, in that order.
        assertTrue(repost.startsWith("javascript: Landaria.vk_repost(\"wall-5_10\",\"listen\",\"\",77,\"h42\","))
        assertEquals(LikeRepostInfo(4, false, 9, true), result)
        // Any of the three counts as the dialog having closed after the repost.
        assertTrue(dialog.isRemoving || dialog.dialog == null || !dialog.dialog!!.isShowing)
    }
}
