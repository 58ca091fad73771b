/*
 * Plays the last of two queued tracks under each loop mode and checks what follows when it ends.
 * It also checks the order of the loop command's cycle and the shuffle toggle. PlaybackTestBase
 * supplies the track library, the send command, idle and the current-track helpers.
 */
package io.landaria.player.Services

import android.content.Intent
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.plugin.DataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What happens when the last track of the queue ends, per loop mode; the loop and shuffle commands. */
@RunWith(RobolectricTestRunner::class)
class LoopModesTest : PlaybackTestBase() {

    /**
     * Loads index 1, the last track, and plays it, then idles until the track ends. The position
     * check between the two idles confirms the track was actually playing before it ran out.
     */
    private fun playLastOfTwo(loop: Loop) {
        addTrack("A", "Track 1")
        addTrack("A", "Track 2")
        queueOfAllTracks()
        // The mode is passed as the enum ordinal and asserted at once, so a later failure points
        // to the playback and not to the setting.
        send("loop", Intent().putExtra("loop_extra_enum", loop.ordinal))
        assertEquals(loop, PlayingService.loop)
        send("load", Intent().putExtra("index_track", 1))
        send("play")
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        idle(1500)
        assertEquals(1, PlayingService.player.position)
        idle(600)
    }

    @Test
    fun withoutLoopTheQueueEndsOnItsFirstTrackPaused() {
        playLastOfTwo(Loop.No)
        assertEquals("Track 1", current!!.artistName)
        assertFalse(PlayingService.isPlaying)
        assertFalse(PlayingService.isStopped)
        assertTrue(PlayingService.isQueueEnded)
        send("play")
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun loopListStartsTheQueueAgain() {
        playLastOfTwo(Loop.List)
        assertEquals("Track 1", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun loopTrackRepeatsTheTrackFromItsStart() {
        playLastOfTwo(Loop.Track)
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        assertEquals(0, PlayingService.player.position)
    }

    @Test
    fun loopCommandCyclesThroughTheModesTheQueueOffers() {
        addTrack("A", "Track 1")
        queueOfAllTracks()
        // Five presses return to Loop.No, the mode the queue starts in. A queue of all tracks
        // offers the next-list modes.
        val cycle = (1..5).map { send("loop"); PlayingService.loop }
        assertEquals(listOf(Loop.List, Loop.Track, Loop.NextStop, Loop.NextList, Loop.No), cycle)
        // A folder has no next list: the cycle ends at Track.
        queueOf(LocalState(DataSource.ItemType.FOLDER, "A", path = "/"))
        assertEquals(listOf(Loop.List, Loop.Track, Loop.No), (1..3).map { send("loop"); PlayingService.loop })
    }

    @Test
    fun shuffleReordersTheQueueAroundTheCurrentTrackAndRestoresItsOrder() {
        (1..6).forEach { addTrack("A", "Track $it") }
        queueOfAllTracks()
        send("load", Intent().putExtra("index_track", 2))
        val order = titles()
        // A fixed seed makes the shuffled order repeatable, so assertNotEquals cannot fail by
        // chance.
        PlayingService.random.setSeed(5)
        send("shuffle")
        assertTrue(PlayingService.isShuffle)
        assertNotEquals(order, titles())
        assertEquals(order.sorted(), titles().sorted())
        // Index 2 was loaded, so "Track 3" stays current through shuffling and unshuffling.
        assertEquals("Track 3", current!!.artistName)
        // queueModified is 1 while the queue is shuffled and returns to 0 once the original order
        // is restored.
        assertEquals(1, PlayingService.currentState.queueModified)
        send("shuffle")
        assertFalse(PlayingService.isShuffle)
        assertEquals(order, titles())
        assertEquals("Track 3", current!!.artistName)
        assertEquals(0, PlayingService.currentState.queueModified)
    }
}
