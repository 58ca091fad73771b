/*
 * Robolectric tests of the now-playing panel's controls over a PanelFixture queue. A click on a
 * panel button only starts the service with an intent, so each click is followed by
 * deliverCommands. The tests then check PlayingService's static state (currentAudio, isPlaying,
 * loop, player) together with the panel's views.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackPanelTest {

    @Test
    fun panelShowsThePlayingTrackAndFollowsNext() {
        // With three tracks and index 0, Title 1 plays first and next leads to Title 2.
        PanelFixture(3).use { f ->
            f.send(Intent("io.landaria.player.action.play"))
            assertEquals("Title 1", f.panelTitle())
            assertEquals("Artist 1", (f.panelView(R.id.textArtist) as TextView).text.toString())

            f.panelView(R.id.imageNext).performClick()
            f.deliverCommands()
            assertEquals("Title 2", f.panelTitle())
            assertEquals("Artist 2", (f.panelView(R.id.textArtist) as TextView).text.toString())
        }
    }

    @Test
    fun transportButtonsPauseResumeGoBackAndStepTheLoop() {
        PanelFixture(3).use { f ->
            PlayingService.indexTrack = 1
            f.send(Intent("io.landaria.player.action.play"))
            val play = f.panelView(R.id.imagePlay)
            // The play button is selected while playing and unselected when paused, as the clicks
            // below check.
            assertTrue(play.isSelected)
            play.performClick()
            f.deliverCommands()
            assertFalse(PlayingService.isPlaying)
            assertFalse(play.isSelected)
            play.performClick()
            f.deliverCommands()
            assertTrue(PlayingService.isPlaying)

            f.panelView(R.id.imagePrevious).performClick()
            f.deliverCommands()
            assertEquals("Title 1", f.panelTitle())

            val loop = f.panelView(R.id.imageLoop)
            // Set directly so the loop starts at No whatever an earlier test left; idle lets the
            // panel hear of it.
            PlayingService.changeLoop(Loop.No)
            f.idle()
            assertFalse(loop.isActivated)
            loop.performClick()
            f.deliverCommands()
            // One click steps to the value after No, whichever that is, and the button shows it as
            // activated.
            assertEquals(Loop.No.next(), PlayingService.loop)
            assertTrue(loop.isActivated)
        }
    }

    @Test
    fun touchingTheWaveSeeksThePlayingTrack() {
        PanelFixture(1).use { f ->
            f.send(Intent("io.landaria.player.action.play"))
            f.activity.playbackPanel.expand()
            // Runs 300 ms of frames so the panel's expansion finishes and the seek bar has its
            // final size and place.
            f.frames(300)
            val wave = f.panelView(R.id.seekBar)
            val at = IntArray(2).also { wave.getLocationInWindow(it) }
            // The touch lands in the middle of the wave, in window coordinates as the decor view
            // expects.
            val x = at[0] + wave.width / 2f
            val y = at[1] + wave.height / 2f
            val t = SystemClock.uptimeMillis()
            val root = f.activity.window.decorView
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            f.idle()
            // A tap at half the width seeks to exactly half the duration: 10 s WAV gives 5 s.
            assertEquals(PlayingService.player.duration / 2, PlayingService.player.position)
        }
    }
}
