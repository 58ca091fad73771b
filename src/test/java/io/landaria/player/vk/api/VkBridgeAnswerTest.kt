/*
 * Drives VkApi and AbsWebViewController against a Robolectric web view. Each request should appear
 * as a javascript: line calling a Landaria function, and the page's JSON answer is handed to the
 * bridge's onGetResult. The answer carries a fingerprint made of the method name, a slash and the
 * comma-joined params, and that fingerprint must resolve the matching waiting request. An account
 * is logged in before each test, and afterwards the shared page, cached answers and account are
 * reset. The cases cover track and playlist parsing, queuing until the page reports a login,
 * answers that arrive out of order, and both logged-out paths.
 */
package io.landaria.player.vk.api

import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.VkBridgeKit.bridge
import io.landaria.player.vk.VkBridgeKit.idle
import io.landaria.player.vk.VkBridgeKit.lastScript
import io.landaria.player.vk.VkBridgeKit.trackRow
import io.landaria.player.vk.api.exceptions.NeedAuthException
import io.landaria.player.vk.data.VkAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A request goes to the VK page as a script line; the page's JSON answer, handed to the bridge, resolves it. */
@RunWith(RobolectricTestRunner::class)
class VkBridgeAnswerTest {

    @Before
    fun setUp() = VkBridgeKit.logIn()

    @After
    fun tearDown() = VkBridgeKit.reset()

    @Test
    fun recommendationsAnswerBecomesTracks() {
        val page = VkBridgeKit.readyPage()
        // test() subscribes at once. The idle after it lets the request reach the page before its
        // script line is read.
        val tracks = VkApi.getRecommendations(0).test()
        idle()
        assertTrue(lastScript(page)!!.startsWith("javascript: Landaria.audio_recomsBlock(0,function (data) {"))
        // The fingerprint inside the script is the same string passed to onGetResult below, and
        // that match is what routes the answer to this request.
        assertTrue(lastScript(page)!!.contains("android.onGetResult(JSON.stringify(data), \"audio_recomsBlock/0\")"))

        // The second row has owner -5, which checks that negative (group) owner ids survive
        // parsing.
        bridge(page).onGetResult("""{"list": [${trackRow(11, 7, "Song", "Band", 215)}, ${trackRow(12, -5, "Other", "Duo", 90)}]}""",
                "audio_recomsBlock/0")

        tracks.assertComplete()
        val list = tracks.values().last()
        assertEquals(listOf(11L, 12L), list.map { it.audioId })
        // According to these asserts, the row's title field lands in artistName, and the artist
        // field, sent with a trailing space, lands in artist2 trimmed.
        assertEquals("Song", list[0].artistName)
        assertEquals("Band", list[0].artist2)
        assertEquals(215, list[0].durationSec)
        // The covers field "cover11.jpg,big" yields only the part before the comma.
        assertEquals("cover11.jpg", list[0].coverUrl)
        assertEquals(-5L, list[1].ownerId)
    }

    @Test
    fun playlistsAnswerBecomesOwnAndFollowedPlaylists() {
        val page = VkBridgeKit.readyPage()
        val playlists = VkApi.getUserAllPlaylists(7).test()
        idle()
        assertTrue(lastScript(page)!!.startsWith("javascript: Landaria.playlist_getUserAllPlaylists(7,"))

        // The &amp; in the first title is expected to come out as a plain &.
        bridge(page).onGetResult("""{"response": {"playlists": [
            {"id": 3, "owner_id": 7, "title": "Road &amp; rain", "author_name": "Me", "size": 12, "edit_hash": "e1", "covers": ["c.jpg"]},
            {"id": 4, "owner_id": -5, "title": "Theirs", "author_name": "Band", "size": 2, "follow_hash": "f1", "is_followed": true}]}}""",
                "playlist_getUserAllPlaylists/7")

        // Destructuring relies on the answer's order: the own playlist first, the followed one
        // second.
        val (own, followed) = playlists.values().last()
        assertEquals("Road & rain", own.title)
        assertEquals(12, own.trackCount)
        assertEquals("e1", own.editHash)
        assertFalse(own.isReadOnly)
        assertEquals(listOf("c.jpg"), own.covers)
        assertEquals(-5L, followed.ownerId)
        // The followed playlist has no edit_hash, so its follow_hash is expected to fill editHash.
        assertEquals("f1", followed.editHash)
        assertTrue(followed.isReadOnly)
        assertTrue(followed.isFollowed)
    }

    @Test
    fun requestKeyedByItsOwnMethodIsStillSent() {
        val page = VkBridgeKit.readyPage()
        // The second argument names the same method the request calls. The test checks only that
        // the script line still goes out.
        VkApi.getFriends(7, "user_getFriendsList").test()
        idle()
        assertTrue(lastScript(page), lastScript(page).orEmpty().startsWith("javascript: Landaria.user_getFriendsList(7,"))
    }

    @Test
    fun requestsWaitForThePageToStartThenAnswersMatchTheirRequest() {
        val page = VkBridgeKit.pageWithScript()
        // The page has its script but has not been loaded yet, so both requests must wait instead
        // of running.
        val first = page.loadRequest(JsRequest("user_getInfo"), { it }).test()
        val second = page.loadRequest(JsRequest("isBroadcast"), { it }).test()
        idle()
        // The last load is still the page's URL, not a script line, so nothing has been sent
        // before a login report.
        assertEquals("https://vk.com/edit?act=personal", lastScript(page))

        VkBridgeKit.finishPageLoad(page)
        // Finishing the load injects the page script by evaluation, which leaves lastLoadedUrl
        // unchanged.
        assertEquals("https://vk.com/edit?act=personal", lastScript(page))
        bridge(page).onDataInitialized("""{"isAuth": true}""")
        idle()
        assertTrue(page.canMakeRequests)
        // The queued requests are sent only after onDataInitialized reports isAuth true.
        assertTrue(lastScript(page)!!.startsWith("javascript: Landaria."))

        // The answers arrive in reverse order, yet each reaches its own request because the
        // fingerprint picks the target. Requests without params end in a bare slash.
        bridge(page).onGetResult("""{"response": 1}""", "isBroadcast/")
        bridge(page).onGetResult("""{"response": 2}""", "user_getInfo/")
        first.assertValue("""{"response": 2}""")
        second.assertValue("""{"response": 1}""")
    }

    @Test
    fun notAuthorizedAnswerFailsEveryWaitingRequestAndLogsOut() {
        val page = VkBridgeKit.readyPage()
        val info = VkApi.getUserInfo().test()
        // With params 7 and 11 this request has its own fingerprint, and it receives no answer of
        // its own.
        val tags = page.loadRequest(JsRequest("audio_getAudioTags").setParams(7, 11), { it }).test()
        idle()

        // A single not-authorized answer to user_getInfo is expected to fail the tags request as
        // well and to log the account out.
        bridge(page).onGetResult("""{"error": "user is not authorized"}""", "user_getInfo/")

        info.assertErrorMessage("user is not authorized")
        tags.assertErrorMessage("user is not authorized")
        assertFalse(VkAccount.load().isAuthorized)
    }

    @Test
    fun pageThatSaysNobodyIsLoggedInFailsTheWaitingRequestAndLogsOut() {
        val page = VkBridgeKit.pageWithScript()
        val info = page.loadRequest(JsRequest("user_getInfo"), { it }).test()
        idle()
        VkBridgeKit.finishPageLoad(page)
        // isAuth false is expected to fail the queued request with NeedAuthException, keep
        // requests switched off and log out.
        bridge(page).onDataInitialized("""{"isAuth": false}""")
        idle()

        info.assertError(NeedAuthException::class.java)
        assertFalse(page.canMakeRequests)
        assertFalse(VkAccount.load().isAuthorized)
        // No javascript: line may go out once the page reports that nobody is logged in.
        assertFalse(lastScript(page).orEmpty().startsWith("javascript:"))
    }
}
