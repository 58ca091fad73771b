/*
 * Drives MainActivity's VK drawer items against the shared VK page controller, with no network:
 * each test opens a screen, waits until the screen has put a request with a given fingerprint on
 * the page, feeds a JSON answer through the bridge's onGetResult, then checks the window's texts,
 * a toast or a saved file. The page, the logged-in account, the preferences and VkDB's tables live
 * beyond one test, so the setup fixes them before the activity is built and the teardown returns
 * them through VkBridgeKit.reset. The page must be ready before MainActivity starts. Tests that
 * save tracks also serve the audio from a local HTTP server.
 */
package io.landaria.player.vk.fragments

import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.sun.net.httpserver.HttpServer
import io.landaria.player.Services.DownloadingService
import io.landaria.player.Services.PlayingService
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.offline.VkOfflineKit
import java.io.File
import java.net.InetSocketAddress
import io.landaria.player.App
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.vk.VkBridgeKit
import io.landaria.player.vk.VkBridgeKit.bridge
import io.landaria.player.vk.VkBridgeKit.idle
import io.landaria.player.vk.VkBridgeKit.lastScript
import io.landaria.player.vk.VkBridgeKit.trackRow
import io.landaria.player.vk.api.AbsWebViewController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController

/** The drawer's VK items open their screens, which ask the VK page and show what it answers. */
@RunWith(RobolectricTestRunner::class)
class VkScreensTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var page: AbsWebViewController

    @Before
    fun start() {
        // Written with commit() before the activity is built, so setup already reads them.
        App.preferences.edit().putLong(MarketingDialogManager.lastTimeKey, System.currentTimeMillis())
                .putBoolean(MainActivity.showCaseKey, true).commit()
        VkBridgeKit.installCompanion("ru.landaria.plugin.vk")
        VkBridgeKit.logIn()
        // Reloads after the companion is installed and the account logged in, so the reload sees
        // both.
        App.pluginController.reload()
        // The bridge reports isAuth true to the page, and the main looper runs, before any screen
        // asks it for data.
        page = VkBridgeKit.readyPage()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        idle()
    }

    @After
    fun destroy() {
        controller.pause().stop().destroy()
        // Fails the requests still pending, drops the page if idle, empties cached_request_vk and
        // logs out, so a later test's requests are not answered from this one's cache.
        VkBridgeKit.reset()
    }

    private fun open(itemId: Int) {
        activity.findViewById<View>(itemId)!!.performClick()
        // Half a second of the test clock lets the new screen attach and put its first request on
        // the page.
        idle(500)
    }

    /**
     * Keeps every TextView's text, blank or hidden ones included, from the whole window unless a
     * view is given.
     */
    private fun texts(view: View = activity.window.decorView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Fingerprints take the form "method/arg,arg"; the 7 in several of them is the user id logIn
     * uses by default.
     */
    private fun answer(fingerprint: String, json: String) {
        // Up to 200 rounds of 50 ms of clock and 50 ms of sleep; a request that never comes falls
        // through to the assertion below, whose message lists the keys pending.
        VkBridgeKit.idleUntil { page.currentRequests.keys.any { it.build() == fingerprint } }
        assertTrue(page.currentRequests.keys.toString(), page.currentRequests.keys.any { it.build() == fingerprint })
        // Answers as the page script would, matched to the waiting request by its fingerprint.
        bridge(page).onGetResult(json, fingerprint)
        idle(500)
    }

    @Test
    fun recommendationsShowTheTracksThePageAnswers() {
        open(R.id.item_vk_recommendations)
        // One row: track 31 of owner 7, 200 seconds, with trackRow's default hash "a/b//d".
        answer("audio_recomsBlock/1", """{"list": [${trackRow(31, 7, "Night Drive", "Band", 200)}]}""")
        assertTrue(texts().toString(), "Night Drive" in texts())
    }

    @Test
    fun myMusicShowsTheUsersOwnTracks() {
        open(R.id.item_vk_my_music)
        answer("audio_getUserList/7,0,6100", """{"list": [${trackRow(41, 7, "Road Song", "Me Band", 180)}]}""")
        assertTrue(texts().toString(), "Road Song" in texts())
    }

    @Test
    fun playlistsTabAsksOnceTheTracksTabIsAnsweredAndShowsThePlaylists() {
        open(R.id.item_vk_my_music)
        // The playlists tab is chosen before the tracks request is answered, so the playlists
        // request can only be waited for after that answer.
        activity.findViewById<ViewPager>(R.id.pagerTabs)!!.currentItem = 2
        answer("audio_getUserList/7,0,6100", """{"list": [${trackRow(41, 7, "Road Song", "Me Band", 180)}]}""")
        answer("playlist_getUserAllPlaylists/7",
                """{"response": {"playlists": [{"id": 3, "owner_id": 7, "title": "Rainy Mix", "size": 12, "edit_hash": "e1"}]}}""")
        assertTrue(texts().toString(), "Rainy Mix" in texts())
    }

    @Test
    fun dislikingAnOwnTrackAsksThePageToDeleteItWithItsDeleteHash() {
        open(R.id.item_vk_my_music)
        answer("audio_getUserList/7,0,6100", """{"list": [${trackRow(41, 7, "Road Song", "Me Band", 180)}]}""")
        val tabs = activity.supportFragmentManager.fragments.first { it is VkTabsFragment }
        // Row 0 of the tracks tab nested in VkTabsFragment; its "d" in the fingerprint below is
        // the last part of the row's hash "a/b//d".
        TrackListKit.pickFromRowMenu(tabs.childFragmentManager.fragments.first { it is TracksVkFragment } as TracksVkFragment, 0, R.id.itemDislike)
        // The test passes once the delete request with owner 7, track 41 and hash d reaches the
        // page.
        answer("audio_deleteAudio/7,41,d", """{"response": 1}""")
    }

    /** Types [query] into the toolbar search over the recommendations; the page has no own tracks to search. */
    private fun searchFromTheToolbar(query: String) {
        open(R.id.item_vk_recommendations)
        answer("audio_recomsBlock/1", """{"list": [${trackRow(31, 7, "Night Drive", "Band", 200)}]}""")
        shadowOf(activity).clickMenuItem(R.id.menu_search)
        idle()
        activity.toolbarHelper!!.setText(query)
        answer("audio_getUserList/7,0,6100", """{"list": []}""")
    }

    @Test
    fun toolbarSearchShowsTheGroupsAndPeopleThePageFinds() {
        searchFromTheToolbar("rain")
        // Each answer waits for its own request, so the three searches are answered in this order
        // whatever order the page got them in.
        answer("audio_searchTracks/rain", """{"list": []}""")
        answer("vk_searchGroups/rain,0", """{"response": {"items": [{"id": 40, "photo": "g.jpg", "name": "Rain club", "href": "/club40", "subscribers": 5}]}}""")
        answer("vk_searchUsers/rain,0", """{"response": {"items": [{"id": 12, "photo": "a.jpg", "name": "Ann Rain", "href": "/id12", "city": "Oslo"}]}}""")
        assertTrue(texts().toString(), texts().containsAll(listOf("Rain club", "Ann Rain")))
    }

    @Test
    fun toolbarSearchAsksThePageAndShowsTheFoundTracks() {
        searchFromTheToolbar("rain")
        answer("audio_searchTracks/rain", """{"list": [${trackRow(51, -5, "Rain Walk", "Other", 150)}]}""")
        assertTrue(texts().toString(), "Rain Walk" in texts())
    }

    @Test
    fun aTrackGoesToTheVkPlaylistPickedFromItsMenu() {
        open(R.id.item_vk_recommendations)
        answer("audio_recomsBlock/1", """{"list": [${trackRow(31, -5, "Night Drive", "Band", 200)}]}""")
        val tracks = activity.supportFragmentManager.fragments.first { it is TracksVkFragment } as TracksVkFragment
        TrackListKit.pickFromRowMenu(tracks, 0, R.id.itemToPlaylist)
        // Answered with playlist rows: user 7, playlist 3, "Rainy Mix", edit hash "e1".
        answer("playlist_getUserPlaylists/7,-5,31", """[[7, 3, "Rainy Mix", "", "e1"]]""")
        val dialog = activity.supportFragmentManager.findFragmentByTag("ToVkPlaylistDialog")!!
        val list = dialog.view!!.findViewById<ListView>(R.id.playlistsListView)
        assertTrue("Rainy Mix" in texts(list.adapter.getView(0, null, list)))
        list.performItemClick(list, 0, 0)
        // Playlist id 3 and edit hash e1 come from the row chosen above; owner -5 and track 31
        // from the track.
        answer("playlist_addAudio/7,-5,3,31,e1,1", """{"response": 1}""")
        assertEquals(activity.getString(R.string.audio_added), ShadowToast.getTextOfLatestToast())
    }

    /** Serves a silent mp3 as /61.mp3 on this machine; the test stops the server. */
    private fun serveTrack61(): HttpServer {
        val body = VkOfflineKit.silentMp3()
        // Port 0 binds any free port; the tests read it back from server.address when building the
        // track URL.
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The length is sent first so the client reads exactly the body's bytes.
            createContext("/61.mp3") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            start()
        }
    }

    @Test
    fun cacheInATracksMenuSavesATrackVkGaveAUrlForAndToastsForOneWithout() {
        val server = serveTrack61()
        // Same owner and id as the first row, so VkDB finds the file that row saved.
        val saved = VkAudio("Dawn", ownerId = -6, audioId = 61)
        try {
            open(R.id.item_vk_recommendations)
            // The second track's url cannot be looked up (its hash lacks the ids).
            answer("audio_recomsBlock/1", """{"list": [${trackRow(61, -6, "Dawn", "Band", 200).replace("a/b//d", "a/b/c/d/e/f")}, ${trackRow(62, -6, "Gone", "Band", 200)}]}""")
            // The request's key is built from owner -6, id 61 and the third and sixth parts of the
            // hash "a/b/c/d/e/f".
            answer("playlist_getTracksUrl/-6_61_c_f", """{"response": {"list": [[61, -6, "http://127.0.0.1:${server.address.port}/61.mp3"]]}}""")
            val tracks = activity.supportFragmentManager.fragments.first { it is TracksVkFragment } as TracksVkFragment
            // Row 1, "Gone", keeps the hash "a/b//d", so it has no URL and only the private-audio
            // toast comes.
            TrackListKit.pickFromRowMenu(tracks, 1, R.id.itemDownload)
            assertEquals(activity.getString(R.string.audio_private), ShadowToast.getTextOfLatestToast())

            TrackListKit.pickFromRowMenu(tracks, 0, R.id.itemDownload)
            // No cover is looked up online for the saved file.
            shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            // Drains the started services up to the first download command; none at all throws.
            val download = generateSequence { shadowOf(activity.application).nextStartedService }.first { it.action == DownloadingService.downloadsAction }
            Robolectric.buildService(DownloadingService::class.java, download).create().startCommand(0, 1)
            // currentIndex of -1 counts as no download in progress.
            VkBridgeKit.idleUntil { DownloadingService.currentIndex == -1 }
            assertEquals(-1, DownloadingService.currentIndex)
            assertTrue(File(VkDB.instance.getCachedPath(saved)!!).exists())
        } finally {
            server.stop(0)
            VkDB.instance.deleteCachedTracks(listOf(saved))
        }
    }

    @Test
    fun aTappedTrackPlaysFromItsUrlAndTheFinishedDownloadIsKeptAsItsCache() {
        val server = serveTrack61()
        val saved = VkAudio("Dawn", ownerId = -6, audioId = 61)
        // No screen sets the stored flag that keeps streamed tracks.
        App.preferences.edit().putBoolean("vk_cache_streamed", true).commit()
        // Created without a command; the commands the tap starts are handed to it below.
        val service = Robolectric.buildService(PlayingService::class.java).create()
        try {
            open(R.id.item_vk_recommendations)
            answer("audio_recomsBlock/1", """{"list": [${trackRow(61, -6, "Dawn", "Band", 200).replace("a/b//d", "a/b/c/d/e/f")}]}""")
            answer("playlist_getTracksUrl/-6_61_c_f", """{"response": {"list": [[61, -6, "http://127.0.0.1:${server.address.port}/61.mp3"]]}}""")
            shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            val tracks = activity.supportFragmentManager.fragments.first { it is TracksVkFragment } as TracksVkFragment
            val rows = tracks.view!!.findViewById<AbsListView>(android.R.id.list)
            // The visible row whose dots image carries tag 0.
            val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<View?>(R.id.imageDots)?.tag == 0 }
            rows.performItemClick(row, rows.getPositionForView(row), 0)
            // Only intents aimed at PlayingService are handed to this service; others are drained
            // and dropped.
            generateSequence { shadowOf(activity.application).nextStartedService }
                    .filter { it.component?.className == PlayingService::class.java.name }.forEach { service.withIntent(it).startCommand(0, 1) }
            // Waits until the finished download is registered as the track's cache and its file
            // exists.
            VkBridgeKit.idleUntil { VkDB.instance.getCachedPath(saved)?.let { File(it).exists() } == true }
            assertTrue(File(VkDB.instance.getCachedPath(saved)!!).exists())
            // It is the download of the playing track that is kept, not one made after the queue has ended.
            assertEquals(saved, PlayingService.currentAudio)
            assertTrue(PlayingService.isPlaying)
        } finally {
            // The flag, the service, the server and the cached file all go back, even when an
            // assertion failed.
            App.preferences.edit().remove("vk_cache_streamed").commit()
            service.destroy()
            server.stop(0)
            VkDB.instance.deleteCachedTracks(listOf(saved))
        }
    }
}
