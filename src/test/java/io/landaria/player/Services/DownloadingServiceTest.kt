package io.landaria.player.Services

import android.app.NotificationManager
import android.content.ComponentName
import android.net.ConnectivityManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.main.DownloadData
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Dialogs.DeleteCacheDialog
import io.landaria.player.Dialogs.DownloadingDialog
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAudioSource
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.helpers.VkDownloadPaths
import io.landaria.player.vk.offline.VkOfflineKit
import io.landaria.player.vk.plugin.VkPlugin
import io.landaria.player.vk.plugin.VkState
import io.reactivex.Observable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/**
 * A VK track is downloaded by DownloadingService from a local server that stands for VK's CDN:
 * the file lands in the VK cache folder with its tags, VkDB records it and it is among the saved
 * tracks; deleting it removes file and record.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadingServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private val audio = VkAudio("Night Song", ownerId = 5, audioId = 901, artistTitle = "Band", duration = 2)

    @Before
    fun setUp() {
        // No cover is looked up online.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        VkOfflineKit.enableVkPlugin()
        val body = VkOfflineKit.silentMp3()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/audio/901.mp3") { ex ->
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
        VkDB.instance.deleteCachedTracks(listOf(audio))
        VkOfflineKit.reset()
    }

    private val savedTracks get() = VkState.getTracksByItem(VkState(6)).blockingFirst()

    /** Queues the track as the track menu's "download" does (its url as the bridge would give it). */
    private fun download(): String {
        val url = "http://127.0.0.1:${server.address.port}/audio/901.mp3"
        val data = DownloadData(audio, VkDownloadPaths.getTrackPath(audio, PlayingService.isCacheHidden), VkState(0),
                PlayingService.isCacheHidden, ThreadedObservable<UrlData<*>>(Observable.just(VkAudioSource(url, audio, true)), true))
        DownloadingService.addDownloads(arrayListOf(data))
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadingService.downloadsAction, intent.action)
        Robolectric.buildService(DownloadingService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The progress notification gives way to the one of the saved file.
        VkOfflineKit.idleUntil { notifications.getNotification(DownloadingService.notificationId)?.extras?.getCharSequence("android.text") == data.destPath }
        assertEquals(data.destPath, notifications.getNotification(DownloadingService.notificationId).extras.getCharSequence("android.text"))
        return data.destPath
    }

    @Test
    fun downloadSavesTheTaggedFileAndRecordsIt() {
        val path = download()
        val file = File(path)
        assertTrue(file.exists())
        // A hidden cache (the default) names the file by its ids.
        assertEquals(File(VkDownloadPaths.getTracksFolder(false), "5_901"), file)
        assertEquals(path, VkDB.instance.getCachedPath(audio))
        assertEquals(listOf(audio), savedTracks)
        assertTrue(audio.isCached(false))
        // The notification names it a cache, not an mp3.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(DownloadingService.notificationId)
        assertEquals(app.getString(R.string.cache_saved), notification.extras.getCharSequence("android.title"))
        // Its tags, read from a copy with the extension the tag reader goes by.
        val copy = file.copyTo(File(app.cacheDir, "check.mp3"), true)
        val tags = TagEncData.load(copy.path)
        assertEquals("Night Song", tags.title)
        assertEquals("Band", tags.artist)
        assertEquals(-1, DownloadingService.currentIndex)
    }

    @Test
    fun errorPageIsNotSavedAsTheTrack() {
        // VK's CDN answers the track's url with a 404 page.
        server.removeContext("/audio/901.mp3")
        server.createContext("/audio/901.mp3") { ex ->
            val page = "<html><body>Not Found</body></html>".toByteArray()
            ex.sendResponseHeaders(404, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        val path = download()
        assertFalse(File(path).exists())
        assertNull(VkDB.instance.getCachedPath(audio))
        assertEquals(emptyList<VkAudio>(), savedTracks)
    }

    @Test
    fun offlineQueueKeepsTheNextDownload() {
        val url = "http://127.0.0.1:${server.address.port}/audio/901.mp3"
        val a = DownloadData(audio, VkDownloadPaths.getTrackPath(audio, true), VkState(0), true,
                ThreadedObservable<UrlData<*>>(Observable.just(VkAudioSource(url, audio, true)), true))
        val other = VkAudio("Day Song", ownerId = 5, audioId = 902, artistTitle = "Band", duration = 2)
        val b = DownloadData(other, VkDownloadPaths.getTrackPath(other, true), VkState(0), true,
                ThreadedObservable<UrlData<*>>(Observable.never(), true))
        DownloadingService.addDownloads(arrayListOf(a, b))
        val service = Robolectric.buildService(DownloadingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        VkOfflineKit.idleUntil { DownloadingService.currentIndex == 1 }
        val queue = ArrayList(service.get().getDownloadsList()!!)
        service.get().clearDownloads()

        // a is done; without a network b waits, paused, in its own place.
        assertEquals(listOf(a, b), queue)
        assertEquals(DownloadData.STATE_FINISHED, a.state)
        assertEquals(DownloadData.STATE_STOPPED, b.state)
    }

    @Test
    fun progressNotificationOpensTheDownloadsList() {
        // VK has not answered the track's url yet: the download stays in progress.
        val data = DownloadData(audio, VkDownloadPaths.getTrackPath(audio, true), VkState(0), true,
                ThreadedObservable<UrlData<*>>(Observable.never(), true))
        DownloadingService.addDownloads(arrayListOf(data))
        val service = Robolectric.buildService(DownloadingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val tap = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        // The system hands a binding client the running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DownloadingService::class.java), service.get().onBind(tap))
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        VkOfflineKit.idleUntil(10) { false }

        val dialog = activity.supportFragmentManager.findFragmentByTag("DownloadingDialog") as DownloadingDialog
        val list = dialog.requireView().findViewById<ListView>(R.id.entriesList)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Band - Night Song", row.findViewById<TextView>(R.id.trackName).text.toString())
        // "Delete all" empties the queue; the service lets it go once the dialog is unbound.
        dialog.requireView().findViewById<View>(R.id.buttonDelete).performClick()
        service.unbind()
        assertNull(service.get().getDownloadsList())
    }

    @Test
    fun deleteCacheDialogRemovesFileAndRecord() {
        val path = download()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // What the VK track menu's "delete from cache" opens.
        DeleteCacheDialog.newInstance(path, audio, 0, VkPlugin.pluginId).showIfNotShown(activity.supportFragmentManager, "DeleteCacheDialog")
        VkOfflineKit.idleUntil(10) { false }
        val dialog = activity.supportFragmentManager.findFragmentByTag("DeleteCacheDialog") as DeleteCacheDialog
        dialog.requireView().findViewById<android.view.View>(R.id.buttonDelete).performClick()

        assertFalse(File(path).exists())
        assertNull(VkDB.instance.getCachedPath(audio))
        assertEquals(emptyList<VkAudio>(), savedTracks)
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun multipleDeleteRemovesFileAndRecord() {
        val path = download()
        // What deleting the selected tracks from the cache runs.
        VkDB.instance.deleteCachedTracks(listOf(audio))
        assertFalse(File(path).exists())
        assertEquals(emptyList<VkAudio>(), savedTracks)
    }
}
