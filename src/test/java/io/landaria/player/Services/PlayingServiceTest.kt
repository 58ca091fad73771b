/*
 * Exercises PlayingService directly, sending commands through PlaybackTestBase's send and letting
 * the test clock run the silent WAV tracks to their ends. The cases cover moving through the
 * queue, the crossfade into the next track, errors on missing or unreadable files, and the two
 * ways the sleep timer stops playback.
 */
package io.landaria.player.Services

import io.landaria.player.R
import io.landaria.player.Dialogs.SleepDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayingServiceTest : PlaybackTestBase() {

    @Test
    fun playStartsTheFirstTrackAndNextAndPreviousMove() {
        (1..3).forEach { addTrack("A", "Track $it") }
        queueOfAllTracks()
        send("play")
        assertEquals("Track 1", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        // Duration is in seconds: the default two-second track.
        assertEquals(2, PlayingService.player.duration)
        send("next")
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        send("previous")
        assertEquals("Track 1", current!!.artistName)
        send("pause")
        assertFalse(PlayingService.isPlaying)
        send("play")
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun theDefaultCrossfadeStartsTheNextTrackASecondBeforeTheEnd() {
        (1..2).forEach { addTrack("A", "Track $it", 5) }
        queueOfAllTracks()
        send("play")
        // Tracks last five seconds: at 3.9 s Track 1 still plays and at 4.1 s Track 2 has begun,
        // so the switch falls within the last second.
        idle(3900)
        assertEquals("Track 1", current!!.artistName)
        idle(200)
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
    }

    @Test
    fun missingOrUnreadableFileReportsItsError() {
        // The row is inserted before the file is deleted, so the library lists a track whose file
        // is gone; Track 2 keeps its row but its file holds text.
        addTrack("A", "Track 1").delete()
        addTrack("A", "Track 2").writeText("no audio")
        queueOfAllTracks()
        send("play")
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.OpenSourceError), ShadowToast.getTextOfLatestToast())
        assertTrue(PlayingService.isStopped)
        assertFalse(PlayingService.isPlaying)
        send("next")
        assertEquals("Track 2", current!!.artistName)
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.CoreFormatError), ShadowToast.getTextOfLatestToast())
        assertTrue(PlayingService.isStopped)
    }

    @Test
    fun sleepTimerStopsAfterTheChosenNumberOfTracks() {
        (1..3).forEach { addTrack("A", "Track $it") }
        queueOfAllTracks()
        PlayingService.sleepTarget = 2
        send("play")
        // 2.1 s passes the end of the first two-second track; the next end, at 4.2 s, reaches the
        // target of two and stops on Track 2.
        idle(2100)
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isPlaying)
        idle(2100)
        assertEquals("Track 2", current!!.artistName)
        assertTrue(PlayingService.isStopped)
        assertFalse(PlayingService.isPlaying)
    }

    @Test
    fun sleepTimerStopsAfterTheChosenMinutes() {
        addTrack("A", "Track 1", 90)
        queueOfAllTracks()
        send("play")
        // The 90-second track cannot end within the 61 s run below, so the stop comes from the
        // timer.
        SleepDialog.SleepTimer(60_000, 1000).start()
        idle(59_000)
        assertTrue(PlayingService.isPlaying)
        idle(2000)
        assertTrue(PlayingService.isStopped)
        assertFalse(PlayingService.isPlaying)
    }
}
