/*
 * Opens MainActivity with the VK companion installed and user 7 logged in, then checks the
 * drawer's friends and groups screens against answers fed straight into the VK page's bridge.
 * start() installs the companion, logs in, reloads the plugins and readies the page before it
 * builds the activity. Each answer waits until a request with the expected fingerprint is pending
 * on the page, then hands the JSON to onGetResult under that fingerprint. The screens are then
 * checked by the texts gathered from the whole view tree.
 */
package io.landaria.player.vk.profiles

import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.VkBridgeKit.bridge
import io.landaria.player.vk.VkBridgeKit.idle
import io.landaria.player.vk.VkBridgeKit.trackRow
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.fragments.ProfilesVkFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The drawer's friends and groups items show the profiles the VK page answers; a friend leads to their tracks. */
@RunWith(RobolectricTestRunner::class)
class VkProfilesScreensTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var page: AbsWebViewController

    @Before
    fun start() {
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        VkBridgeKit.installCompanion("ru.landaria.plugin.vk")
        VkBridgeKit.logIn(7)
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

    /**
     * Collects the text of every TextView below view in depth-first order, hidden ones included,
     * since there is no visibility check; other leaves add nothing.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun answer(fingerprint: String, json: String) {
        VkBridgeKit.idleUntil { page.currentRequests.keys.any { it.build() == fingerprint } }
        // The wait can end without the request, so this repeats the check and prints the pending
        // keys when it fails.
        assertTrue(page.currentRequests.keys.toString(), page.currentRequests.keys.any { it.build() == fingerprint })
        // Only a fingerprint that is pending is answered, e.g. "user_getFriendsList/7", which
        // carries the user id given to logIn.
        bridge(page).onGetResult(json, fingerprint)
        idle(500)
    }

    @Test
    fun friendsShowTheProfilesAndAFriendLeadsToTheirTracks() {
        activity.findViewById<View>(R.id.item_vk_friends)!!.performClick()
        idle(500)
        // In each friend row the first item is the id and the last is the name; the test only
        // checks that both names show.
        answer("user_getFriendsList/7", """{"response":{"all":[[12,"a12.jpg","/id12",0,0,"Ann Bo"],[13,"a13.jpg","/id13",0,0,"Cy Dee"]]}}""")
        assertTrue(texts().toString(), texts().containsAll(listOf("Ann Bo", "Cy Dee")))

        // single() fails unless there is exactly one ProfilesVkFragment.
        val list = activity.supportFragmentManager.fragments.filterIsInstance<ProfilesVkFragment>().single()
                .requireView().findViewById<AbsListView>(android.R.id.list)
        // Position 0 is Ann Bo, id 12, whose id appears in the next fingerprint,
        // "audio_getUserList/12,0,6100".
        list.performItemClick(list.getChildAt(0), 0, 0)
        idle(500)
        answer("audio_getUserList/12,0,6100", """{"list": [${trackRow(51, 12, "Ann's Song", "Ann Band", 150)}]}""")
        assertTrue(texts().toString(), "Ann's Song" in texts())
    }

    @Test
    fun groupsShowTheProfilesThePageAnswers() {
        activity.findViewById<View>(R.id.item_vk_groups)!!.performClick()
        idle(500)
        // The group row has its name first and its description last, and both must show.
        answer("user_getGroupsList/7", """{"response":{"all":[["Band club",1,40,"/club40","g40.jpg",0,0,0,"Music"]]}}""")
        assertTrue(texts().toString(), texts().containsAll(listOf("Band club", "Music")))
    }
}
