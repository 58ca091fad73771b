package io.landaria.player.Services

import android.content.Intent
import io.landaria.player.App
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.plugin.DataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The queue outlives the service: close keeps the place, and play in a new process restores the saved queue. */
@RunWith(RobolectricTestRunner::class)
class PlaybackQueueTest : PlaybackTestBase() {

    /** Closes the service and starts it again as a new process would: with the empty queue of the saved state. */
    private fun restart() {
        send("close")
        assertTrue(PlayingService.isStopped)
        assertFalse(PlayingService.isPlaying)
        controller.destroy()
        PlayingService.audios = App.pluginController.getStateFor().getAudioListSource()
        PlayingService.indexTrack = 0
        controller = Robolectric.buildService(PlayingService::class.java).create()
        send("play")
    }

    @Test
    fun playAfterARestartResumesTheSavedTrackWhereItWasClosed() {
        (1..3).forEach { addTrack("A", "Track $it", 5) }
        queueOfAllTracks()
        send("load", Intent().putExtra("index_track", 1))
        send("play")
        idle(2200)
        restart()
        assertEquals(listOf("Track 1", "Track 2", "Track 3"), titles())
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        assertEquals(2, PlayingService.player.position)
        // BASS was freed with the old service, so the new one loads its plugins without errors.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun anEditedQueueGivesWayToTheListChosenAfterIt() {
        listOf("A1", "A2").forEach { addTrack("A", it) }
        listOf("B1", "B2").forEach { addTrack("B", it) }
        queueOf(LocalState(DataSource.ItemType.ARTIST, "A"))
        val activity = startMain().get()
        val listB = LocalState(DataSource.ItemType.ARTIST, "B").audioListForPlayback
        // "Play next" edits the queue, which is then kept as the saved queue of its state.
        activity.playNext(listOf(listB.getItem(0)))
        assertEquals(listOf("A1", "B1", "A2"), titles())
        activity.changePlaylistGlobally(listB, 1, false, true, true)
        assertEquals(listOf("B1", "B2"), titles())
        restart()
        assertEquals(listOf("B1", "B2"), titles())
        assertEquals("B2", current!!.artistName)
    }

    @Test
    fun removingThePlayingTrackFromTheQueuePlaysTheNextOne() {
        (1..3).forEach { addTrack("A", "Track $it") }
        queueOfAllTracks()
        send("load", Intent().putExtra("index_track", 1))
        send("play")
        // The queue panel's swipe (QueueFragment) removes through removeAndUpdate, which asks the service to load.
        PlayingService.audios.removeAndUpdate(1)
        deliverCommands()
        assertEquals(listOf("Track 1", "Track 3"), titles())
        assertEquals("Track 3", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
    }
}
