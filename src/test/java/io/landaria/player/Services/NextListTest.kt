/*
 * Builds a library of four tracks by three artists and plays a list to its end under Loop.NextList
 * or Loop.NextStop. It then checks which list becomes the queue and that this list is saved to
 * preferences. Besides artists, the tests cover albums, playlists and folders. Each step relies on
 * idle(2100) being long enough for the last track to end.
 */
package io.landaria.player.Services

import android.content.Intent
import io.landaria.player.App
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.plugin.DataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Loop.NextList and NextStop: at the end of an artist's tracks the adjacent artist becomes the queue. */
@RunWith(RobolectricTestRunner::class)
class NextListTest : PlaybackTestBase() {

    /**
     * Alpha has two tracks while Beta and Gamma have one each, so queue sizes tell the artists
     * apart.
     */
    @Before
    fun library() {
        addTrack("Alpha", "A1")
        addTrack("Alpha", "A2")
        addTrack("Beta", "B1")
        addTrack("Gamma", "C1")
    }

    private fun playToTheEndOf(artist: String, loop: Loop) = playToTheEndOf(LocalState(DataSource.ItemType.ARTIST, artist), loop)

    private fun playToTheEndOf(state: LocalState, loop: Loop) {
        queueOf(state)
        send("loop", Intent().putExtra("loop_extra_enum", loop.ordinal))
        // Loading the queue's last index means the very next track end moves on to another list.
        send("load", Intent().putExtra("index_track", PlayingService.audios.size() - 1))
        send("play")
        assertTrue(PlayingService.isPlaying)
        idle(2100)
    }

    private fun assertPlayingArtist(artist: String) {
        assertEquals(artist, current!!.artist2)
        assertEquals(0, PlayingService.indexTrack)
        assertTrue(PlayingService.isPlaying)
        // Every queued item must belong to the new artist, not only the current one.
        assertTrue((0 until PlayingService.audios.size()).all { PlayingService.audios.getItem(it).artist2 == artist })
        // The new list is the saved state a later start restores.
        assertEquals(artist, LocalState(App.preferences).title)
    }

    private fun assertPlaying(vararg titles: String) {
        assertEquals(titles.toList(), titles())
        assertEquals(0, PlayingService.indexTrack)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun nextListPlaysTheNextArtistAndWrapsAroundAfterTheLast() {
        playToTheEndOf("Alpha", Loop.NextList)
        assertPlayingArtist("Beta")
        // Beta has one track, so each idle after this one moves to the next artist.
        assertEquals(1, PlayingService.audios.size())
        idle(2100)
        assertPlayingArtist("Gamma")
        idle(2100)
        assertPlayingArtist("Alpha")
        // After Gamma, NextList wraps around to Alpha, with both of its tracks.
        assertEquals(2, PlayingService.audios.size())
    }

    @Test
    fun nextStopStopsAfterTheLastArtist() {
        playToTheEndOf("Beta", Loop.NextStop)
        assertPlayingArtist("Gamma")
        idle(2100)
        assertFalse(PlayingService.isPlaying)
        // NextStop has no artist after Gamma, so playback ends stopped, not just paused.
        assertTrue(PlayingService.isStopped)
    }

    @Test
    fun nextListMovesToTheNextAlbum() {
        // The album's path names its artist, and ALBUMS is passed as addValue.
        playToTheEndOf(LocalState(DataSource.ItemType.ALBUM, "Album Alpha", path = "Alpha", addValue = DataSource.ItemType.ALBUMS), Loop.NextList)
        assertPlaying("B1")
        assertEquals("Album Beta", LocalState(App.preferences).title)
    }

    @Test
    fun nextListMovesToTheNextPlaylist() {
        val db = playlistDB()
        // Evening gets the later timestamp, and the test expects Morning to follow it.
        val evening = db.insertPlaylist("Evening", nowTS = 2000)
        val morning = db.insertPlaylist("Morning", nowTS = 1000)
        db.insertAudios(LocalState(DataSource.ItemType.ARTIST, "Gamma").audioListForPlayback.items, evening, true)
        db.insertAudios(LocalState(DataSource.ItemType.ARTIST, "Alpha").audioListForPlayback.items, morning, true)
        try {
            playToTheEndOf(LocalState(DataSource.ItemType.PLAYLIST, "Evening", path = evening.toString()), Loop.NextList)
            assertEquals("Morning", LocalState(App.preferences).title)
            // Sorted, because only which tracks are queued is checked, not their order.
            assertEquals(listOf("A1", "A2"), titles().sorted())
            assertTrue(PlayingService.isPlaying)
        } finally {
            db.deletePlaylist(evening)
            db.deletePlaylist(morning)
        }
    }

    @Test
    fun nextListMovesToTheNextFolder() {
        val folders = HashSet<String>()
        // Collects each artist folder with its parents. The HashSet keeps parents the folders
        // share only once.
        listOf("Alpha", "Beta", "Gamma").forEach { playlistDB().addParentFolders(File(musicDir, it).path, folders) }
        playlistDB().insertFolders(folders)
        playToTheEndOf(LocalState(DataSource.ItemType.FOLDER_TRACKS, "Alpha", path = File(musicDir, "Alpha").path), Loop.NextList)
        assertPlaying("B1")
        // For folders, the saved state is identified by its path rather than its title.
        assertEquals(File(musicDir, "Beta").path, LocalState(App.preferences).path)
    }
}
