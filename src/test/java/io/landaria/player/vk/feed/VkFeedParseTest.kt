/*
 * Checks that VkApi.getNewsFeed turns a news answer into a PagedItemsResponse of Feed posts. The
 * shared page is marked as able to make requests, so nothing waits for a login report. The test
 * builds the answer JSON itself and waits until the news request's script line is loaded into the
 * web view. It then hands the answer to the android bridge under that request's fingerprint. The
 * sample holds three items: a post with two tracks, a text-only post, and a repost whose original
 * carries a track.
 */
package io.landaria.player.vk.feed

import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.api.JsBridge
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Feed
import io.landaria.player.vk.api.model.PagedItemsResponse
import io.landaria.player.vk.offline.VkOfflineKit
import io.reactivex.observers.TestObserver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The news feed's answer, handed back by the page script the way it answers every request
 * (android.onGetResult), becomes the feed's posts with their tracks, likes and reposts.
 */
@RunWith(RobolectricTestRunner::class)
class VkFeedParseTest {
    /**
     * A getter, so every read returns the current shared controller instance.
     */
    private val bridge get() = AbsWebViewController.instance

    @Before
    fun setUp() {
        // Set directly, so the request goes out without a page load or a login report.
        bridge.canMakeRequests = true
    }

    @After
    fun tearDown() = VkOfflineKit.reset()

    /** A track row as VK lists it: id, owner, url, title, artist, seconds, ... hash, covers. */
    private fun track(id: Long, owner: Long, title: String, artist: String) =
            JSONArray(listOf(id, owner, "", title, artist, 200, 0, 0, "", 0, 0, "", "", "a/b//c/d/", "cover$id.jpg,big$id.jpg"))

    /**
     * The text has a line break followed by leading spaces. audio_list is added only when tracks
     * are passed, so a call without tracks makes a text-only post.
     */
    private fun post(obj: String, source: Long, vararg tracks: JSONArray) = JSONObject()
            .put("object", obj).put("source_id", source).put("source_name", "Source $source")
            .put("time", "today").put("text", "first\n   second")
            .apply { if (tracks.isNotEmpty()) put("audio_list", JSONArray(tracks.toList())) }

    /**
     * count_all and _nextOffset should become totalCount and nextOffset. The object "wall-5_10"
     * should yield source -5 and post 10.
     */
    private val answer = JSONObject().put("response", JSONObject()
            .put("count_all", 30).put("_nextOffset", "next/20")
            .put("items", JSONArray()
                    .put(post("wall-5_10", -5, track(1, -5, "One", "Band"), track(2, -5, "Two", "Band "))
                            .put("like_num", 12).put("like_my", true).put("share_num", 3))
                    // Text alone: no post of the music feed.
                    .put(post("wall7_11", 7))
                    // A repost whose original carries the track.
                    .put(post("wall8_12", 8).put("share_my", true)
                            .put("copy_history", JSONArray().put(post("wall-9_4", -9, track(3, -9, "Three", "Other")))))))
            .toString()

    /**
     * Subscribes first, so the request is waiting on the page when the answer is handed in.
     */
    private fun loadNews(json: String): TestObserver<PagedItemsResponse<Feed>> {
        val observer = VkApi.getNewsFeed("").test()
        // Waits until the page has loaded the news request's script line, because an answer with
        // no waiting request would resolve nothing.
        VkOfflineKit.idleUntil(20) { shadowOf(bridge.webView).lastLoadedUrl?.contains("user_getNewsfeed") == true }
        (shadowOf(bridge.webView).getJavascriptInterface("android") as JsBridge).onGetResult(json, "user_getNewsfeed/top,")
        // awaitCount blocks until one value or a terminal event arrives, or until the default
        // timeout runs out.
        return observer.awaitCount(1)
    }

    @Test
    fun newsAnswerGivesPostsWithTracksLikesAndReposts() {
        val page = loadNews(answer).assertNoErrors().values().single()
        assertEquals(30, page.totalCount)
        assertEquals("next/20", page.nextOffset)
        // Three items went in but two posts are expected, because the text-only post is dropped.
        val (own, repost) = page.items
        assertEquals(2, page.items.size)

        // The trailing space in "Band " is trimmed, and each row's title lands in artistName.
        assertEquals(listOf("One" to "Band", "Two" to "Band"), own.vkAudios.map { it.artistName to it.artist2 })
        assertEquals(listOf(-5L, -5L), own.vkAudios.map { it.ownerId })
        assertEquals("cover1.jpg", own.vkAudios[0].coverUrl)
        assertEquals(10L, own.postId)
        assertEquals(-5L, own.sourceId)
        // Line breaks are kept and the indentation after them is dropped.
        assertEquals("first\nsecond", own.text)
        assertEquals(12, own.likesAmount)
        assertTrue(own.liked)
        assertEquals(3, own.shareAmount)
        // This post has no share_my, so shared is false.
        assertEquals(false, own.shared)

        assertTrue(repost.shared)
        // The repost has no tracks of its own; its track sits in copyHistory.
        assertEquals(0, repost.vkAudios.size)
        assertEquals(listOf("Three"), repost.copyHistory!!.single().vkAudios.map { it.artistName })
    }
}
