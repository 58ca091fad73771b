package io.landaria.player.vk.status

import org.robolectric.RobolectricTestRunner
import io.landaria.player.Services.PlayingService
import io.landaria.player.vk.api.AbsWebViewController
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.offline.VkOfflineKit
import io.landaria.player.vk.plugin.VkAudios
import io.landaria.player.vk.plugin.VkState
import io.landaria.player.vk.plugin.setBroadcast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * The VK plugin's reporter in PlayingService puts the playing VK track into the user's status
 * through the bridge (a script call on its web view) while broadcasting is on.
 */
@RunWith(RobolectricTestRunner::class)
class VkStatusBroadcastTest {
    private lateinit var service: ServiceController<PlayingService>
    private val audio = VkAudio("Night Song", ownerId = 5, audioId = 901, artistTitle = "Band", duration = 2)
    private val bridge get() = AbsWebViewController.instance
    private val loaded = ArrayList<String>()

    @Before
    fun setUp() {
        VkOfflineKit.enableVkPlugin()
        VkOfflineKit.logIn()
        // The track is saved, so the service plays its file and asks VK for no url.
        val file = VkOfflineKit.writeWav(File(RuntimeEnvironment.getApplication().filesDir, "vk/5_901"), 2)
        VkDB.instance.saveCachedTrack(audio, 6, null, file.path)
        // The bridge's page is up: requests go straight to its web view.
        bridge.canMakeRequests = true
        service = Robolectric.buildService(PlayingService::class.java).create()
    }

    @After
    fun tearDown() {
        service.destroy()
        VkDB.instance.deleteCachedTracks(listOf(audio))
        VkOfflineKit.reset()
    }

    /** Plays the saved track and collects the scripts the bridge ran meanwhile. */
    private fun play() {
        PlayingService.instance.setQueue(VkAudios(VkState(6), listOf(audio)), 0)
        PlayingService.instance.loadTrack(true)
        VkOfflineKit.idleUntil(40) {
            shadowOf(bridge.webView).lastLoadedUrl?.let { if (loaded.lastOrNull() != it) loaded += it }
            loaded.any { "audio_status" in it }
        }
    }

    @Test
    fun statusOnSendsThePlayingTrack() {
        setBroadcast(true)
        play()
        assertEquals(audio, PlayingService.currentAudio)
        assertEquals(1, loaded.count { it.startsWith("javascript: Landaria.audio_status(\"5_901\",") })
    }

    @Test
    fun statusOffSendsNothing() {
        setBroadcast(false)
        play()
        assertEquals(audio, PlayingService.currentAudio)
        assertFalse(loaded.any { "audio_status" in it })
    }
}
