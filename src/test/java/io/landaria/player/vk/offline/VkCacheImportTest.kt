package io.landaria.player.vk.offline

import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.MainActivity
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.helpers.VkDownloadPaths
import io.landaria.player.vk.plugin.VkState
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * After a log-in with an empty VK cache, the tracks already lying in the VK folders (from an
 * earlier install) are read back by their tags and become saved tracks again.
 */
@RunWith(RobolectricTestRunner::class)
class VkCacheImportTest {
    private val hidden = VkAudio("Night Song", ownerId = 5, audioId = 901, artistTitle = "Band")
    private val visible = VkAudio("Day Song", ownerId = -8, audioId = 44, artistTitle = "Other")

    @Before
    fun setUp() = VkOfflineKit.enableVkPlugin()

    @After
    fun tearDown() {
        VkDB.instance.deleteCachedTracks(listOf(hidden, visible))
        VkOfflineKit.reset()
    }

    /** A track as the downloads leave it: MP3 tags written by the program, under [name]. */
    private fun savedFile(folder: String, name: String, audio: VkAudio): File {
        val temp = File(RuntimeEnvironment.getApplication().cacheDir, "t.mp3").apply { writeBytes(VkOfflineKit.silentMp3()) }
        MainActivity.writeTitleArtistAlbum(temp.path, audio.artistName, audio.artist2, null, audio.albumArt)
        return temp.copyTo(File(folder, name), true).also { temp.delete() }
    }

    @Test
    fun logInImportsTheTracksLyingInTheVkFolders() {
        // The hidden cache names a file by its ids; a visible download carries them in its comment tag.
        val first = savedFile(VkDownloadPaths.getTracksFolder(true), "5_901", hidden)
        val second = savedFile(VkDownloadPaths.getDownloadFolder(true), "Other - Day Song.mp3", visible)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        VkOfflineKit.logIn()

        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.vk_log_in"))
        VkOfflineKit.idleUntil { VkDB.instance.getCachedPath(visible) != null && VkDB.instance.getCachedPath(hidden) != null }

        assertEquals(first.canonicalPath, VkDB.instance.getCachedPath(hidden))
        assertEquals(second.canonicalPath, VkDB.instance.getCachedPath(visible))
        val saved = VkState.getTracksByItem(VkState(6)).blockingFirst()
        assertEquals(setOf(hidden, visible), saved.toSet())
        assertEquals(setOf("Night Song" to "Band", "Day Song" to "Other"), saved.map { it.artistName to it.artist2 }.toSet())
    }
}
