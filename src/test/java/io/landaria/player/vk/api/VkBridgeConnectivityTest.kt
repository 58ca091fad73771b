/*
 * Tests how AbsWebViewController reacts to losing and regaining the network, and to a page script
 * that cannot be unlocked. online() swaps Robolectric's active network info, broadcasts
 * CONNECTIVITY_ACTION so the app's receivers notice, then idles the main looper. The first case
 * expects an offline request to fail at once. After reconnecting, it expects a new web view whose
 * requests queue until that page reports a login. The second case serves the script from a
 * LandariaServer backed by a temporary folder and expects the page start to fail the waiting
 * request.
 */
package io.landaria.player.vk.api

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import io.landaria.player.App
import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.VkBridgeKit.bridge
import io.landaria.player.vk.VkBridgeKit.idle
import io.landaria.player.vk.VkBridgeKit.lastScript
import io.landaria.player.vk.VkBridgeKit.trackRow
import io.landaria.replacement.LandariaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.UnknownHostException

/** The bridge without a connection, when the connection comes back, and when the page script can't be unlocked. */
@RunWith(RobolectricTestRunner::class)
class VkBridgeConnectivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val connectivity get() = shadowOf(App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    private fun online(connected: Boolean) {
        // A null active network means offline, and a connected Wi-Fi info means online.
        connectivity.setActiveNetworkInfo(if (connected) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        App.instance.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    @Before
    fun setUp() = VkBridgeKit.logIn()

    @After
    fun tearDown() = VkBridgeKit.reset()

    @Test
    fun offlineRequestFailsAtOnceAndAfterReconnectWaitsForTheReloadedPageThenGoes() {
        val page = VkBridgeKit.pageWithScript()
        bridge(page).onDataInitialized("""{"isAuth": true}""")
        idle()
        // Kept so it can be compared with the web view after the reconnect.
        val pageView = page.webView

        online(false)
        page.loadRequest(JsRequest("audio_recomsBlock").setParams(0), { it }).test()
                .assertError(UnknownHostException::class.java)
        assertTrue(page.currentRequests.isEmpty())
        assertTrue(page.canMakeRequests)

        online(true)
        // Reconnecting is expected to replace the web view and switch requests off until the new
        // page reports a login.
        assertNotSame(pageView, page.webView)
        assertFalse(page.canMakeRequests)
        val tracks = VkApi.getRecommendations(0).test()
        idle()
        // The last load is the reloaded page's URL, so the recommendations request is still
        // waiting.
        assertEquals("https://vk.com/edit?act=personal", lastScript(page))

        VkBridgeKit.finishPageLoad(page)
        bridge(page).onDataInitialized("""{"isAuth": true}""")
        idle()
        assertTrue(lastScript(page)!!.startsWith("javascript: Landaria.audio_recomsBlock(0,"))
        bridge(page).onGetResult("""{"list": [${trackRow(21, 7, "Back", "Online", 100)}]}""", "audio_recomsBlock/0")
        assertEquals(21L, tracks.values().last().single().audioId)
    }

    @Test
    fun withoutTheScriptKeyThePageStartEndsInItsErrorAndFailsTheWaitingRequest() {
        // The app's server hands out the page script (base64 of its scrambled text); the key to it is a setting left empty.
        java.io.File(folder.root, "staticApi").mkdirs()
        // This JSON string is what the server hands out as the script. The test asserts only on
        // the resulting error type.
        java.io.File(folder.root, "staticApi/getAnalytics.json").writeText("\"c2NyaXB0\"")
        // use closes the server when the block ends, also when an assertion throws.
        LandariaServer(folder.root).use {
            val page = AbsWebViewController.instance
            val info = VkApi.getUserInfo().test()
            // idleUntil sleeps between looper runs, which gives the off-main-thread script fetch
            // time to finish.
            VkBridgeKit.idleUntil { info.errorCount() > 0 }

            // The page start is expected to end in ArithmeticException, which reaches the waiting
            // request, with no request left and no script line sent.
            info.assertError(ArithmeticException::class.java)
            assertFalse(page.canMakeRequests)
            assertTrue(page.currentRequests.isEmpty())
            assertFalse(lastScript(page).orEmpty().startsWith("javascript:"))
        }
    }
}
