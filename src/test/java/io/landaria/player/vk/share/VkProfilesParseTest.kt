/*
 * Calls VkApi.getFriends and VkApi.getGroups for user 77 and answers each one through the shared
 * bridge's JsBridge, then checks the Profile lists they emit. setUp lets the bridge make requests,
 * so the calls reach its web view, and tearDown resets the shared account and page. answer
 * subscribes a TestObserver first, waits until the web view has loaded a script naming the method,
 * feeds in the JSON under the fingerprint and returns the single list emitted.
 */
package io.landaria.player.vk.share

import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.api.JsBridge
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.offline.VkOfflineKit
import io.reactivex.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The friends and groups lists (their screens and the share dialog's choosers) come from the page
 * script's answers: friends keep their ids, groups get negative ones and say whether a repost may go there.
 */
@RunWith(RobolectricTestRunner::class)
class VkProfilesParseTest {
    private val bridge get() = AbsWebViewController.instance

    @Before
    fun setUp() {
        bridge.canMakeRequests = true
    }

    @After
    fun tearDown() = VkOfflineKit.reset()

    private fun answer(request: Observable<List<Profile>>, fingerprint: String, json: String): List<Profile> {
        val observer = request.test()
        // For "user_getFriendsList/77" this looks for "user_getFriendsList", so the match is on
        // the method name only.
        VkOfflineKit.idleUntil(20) { shadowOf(bridge.webView).lastLoadedUrl?.contains(fingerprint.substringBefore('/')) == true }
        (shadowOf(bridge.webView).getJavascriptInterface("android") as JsBridge).onGetResult(json, fingerprint)
        // awaitCount(1) waits for one emission; an error or any count other than one fails the
        // test.
        return observer.awaitCount(1).assertNoErrors().values().single()
    }

    @Test
    fun friendsAndGroupsAnswersGiveProfiles() {
        val friends = answer(VkApi.getFriends(77, null), "user_getFriendsList/77",
                """{"response":{"all":[[12,"a12.jpg","/id12",0,0,"Ann &amp; Bo"],[13,"a13.jpg","/id13",0,0,"Cy"]]}}""")
        // "&amp;" in the answer comes out as "&", so names are HTML-unescaped.
        assertEquals(listOf(12L to "Ann & Bo", 13L to "Cy"), friends.map { it.id to it.name })
        assertEquals("a12.jpg", friends[0].avatarUrl)

        val groups = answer(VkApi.getGroups(77, null), "user_getGroupsList/77",
                """{"response":{"all":[["Band club",1,40,"/club40","g40.jpg",0,0,0,"Music"],["Quiet",0,41,"/q","g41.jpg",0,0,0,""]]}}""")
        // A group's id is its row's third item negated, so 40 gives -40.
        assertEquals(listOf(-40L to "Band club", -41L to "Quiet"), groups.map { it.id to it.name })
        // The rows' second items, 1 and 0, go with true and false here.
        assertEquals(listOf(true, false), groups.map { it.canSendRepost() })
        assertEquals("Music", groups[0].description)
    }
}
