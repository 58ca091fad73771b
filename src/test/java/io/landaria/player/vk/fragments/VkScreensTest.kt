package io.landaria.player.vk.fragments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.VkBridgeKit.bridge
import io.landaria.player.vk.VkBridgeKit.idle
import io.landaria.player.vk.VkBridgeKit.lastScript
import io.landaria.player.vk.VkBridgeKit.trackRow
import io.landaria.player.vk.api.AbsWebViewController
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The drawer's VK items open their screens, which ask the VK page and show what it answers. */
@RunWith(RobolectricTestRunner::class)
class VkScreensTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var page: AbsWebViewController

    @Before
    fun start() {
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        VkBridgeKit.installCompanion("ru.landaria.plugin.vk")
        VkBridgeKit.logIn()
        App.pluginController.reload()
        page = VkBridgeKit.readyPage()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    @After
    fun destroy() {
        controller.pause().stop().destroy()
        VkBridgeKit.reset()
    }

    private fun open(itemId: Int) {
        activity.findViewById<View>(itemId)!!.performClick()
        idle(500)
    }

    private fun texts(view: View = activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun answer(fingerprint: String, json: String) {
        VkBridgeKit.idleUntil { page.currentRequests.keys.any { it.build() == fingerprint } }
        assertTrue(page.currentRequests.keys.toString(), page.currentRequests.keys.any { it.build() == fingerprint })
        bridge(page).onGetResult(json, fingerprint)
        idle(500)
    }

    @Test
    fun recommendationsShowTheTracksThePageAnswers() {
        open(R.id.item_vk_recommendations)
        answer("audio_recomsBlock/1", """{"list": [${trackRow(31, 7, "Night Drive", "Band", 200)}]}""")
        assertTrue(texts().toString(), "Night Drive" in texts())
    }

    @Test
    fun myMusicShowsTheUsersOwnTracks() {
        open(R.id.item_vk_my_music)
        answer("audio_getUserList/7,0,6100", """{"list": [${trackRow(41, 7, "Road Song", "Me Band", 180)}]}""")
        assertTrue(texts().toString(), "Road Song" in texts())
    }
}
