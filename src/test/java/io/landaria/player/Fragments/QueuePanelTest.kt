/*
 * Robolectric tests of the queue panel over a PanelFixture. openQueue expands both panels and runs
 * frames until the list is laid out. The tests then drag, tap or fling rows with MotionEvents
 * dispatched through the window's decor view, so the list sees them as real touches. They check
 * PlayingService's queue order, index and current track, plus the panel's views. Saving the queue
 * writes a playlist to the playlist database, which the test deletes at the end.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueuePanelTest {

    private fun openQueue(f: PanelFixture): ListView {
        f.activity.playbackPanel.expand()
        f.activity.queuePanel.expand()
        // 500 ms is 31 frames of 16 ms; the panels' animations need the clock to move before the
        // list lays out.
        f.frames(500)
        return f.activity.queueFragment!!.view!!.findViewById(android.R.id.list)!!
    }

    /**
     * Reads only the children laid out on screen, so callers take the first rows they need.
     */
    private fun rowTitles(list: ListView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textTitle)!!.text.toString() }

    /**
     * Drags row from by its handle one row down, with touches through the window.
     */
    private fun dragOneDown(f: PanelFixture, list: ListView, from: Int) {
        val root = f.activity.window.decorView
        val handle = list.getChildAt(from).findViewById<View>(R.id.imageDrag)!!
        val at = IntArray(2).also { handle.getLocationInWindow(it) }
        val x = at[0] + handle.width / 2f
        val y = at[1] + handle.height / 2f
        // Ten moves of a tenth of the row's height add up to exactly one row.
        val step = list.getChildAt(from).height / 10f
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Moves go 20 ms apart and the up follows at 220 ms, slow enough to be a drag rather than
        // a fling.
        for (i in 1..10) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + step * i, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + step * 10, 0))
        // Frames let the drop animation finish and the list commit the move.
        f.frames(500)
    }

    @Test
    fun aDragMovesTheTrackInTheServiceQueue() {
        PanelFixture(4).use { f ->
            PlayingService.indexTrack = 1
            f.send(Intent("io.landaria.player.action.play"))
            val list = openQueue(f)
            assertEquals(listOf("Title 1", "Title 2", "Title 3", "Title 4"), rowTitles(list).take(4))

            dragOneDown(f, list, 1)
            assertEquals(listOf("Title 1", "Title 3", "Title 2", "Title 4"), PlayingService.audios.items.map { it.artistName })
            assertEquals(listOf("Title 1", "Title 3", "Title 2", "Title 4"), rowTitles(list).take(4))
            // The playing track moved with the drag, and the service plays on in the new order.
            assertEquals(2, PlayingService.indexTrack)
            assertEquals("Title 2", PlayingService.currentAudio!!.artistName)
            f.send(Intent("io.landaria.player.action.next"))
            // From index 2, next plays Title 4 in the new order, not Title 3.
            assertEquals("Title 4", PlayingService.currentAudio!!.artistName)
        }
    }

    /**
     * A tap on another row plays it; a tap on the playing row pauses it.
     */
    @Test
    fun tappingARowPlaysItOrPausesThePlayingOne() {
        PanelFixture(3).use { f ->
            f.send(Intent("io.landaria.player.action.play"))
            val list = openQueue(f)
            // Position 2 is Title 3; tapping a row that is not playing starts it.
            list.performItemClick(list.getChildAt(2), 2, 0)
            f.deliverCommands()
            assertEquals("Title 3", PlayingService.currentAudio!!.artistName)
            assertTrue(PlayingService.isPlaying)
            // The same row again is now the playing one, so the tap pauses instead of restarting.
            list.performItemClick(list.getChildAt(2), 2, 0)
            f.deliverCommands()
            assertEquals("Title 3", PlayingService.currentAudio!!.artistName)
            assertFalse(PlayingService.isPlaying)
        }
    }

    /**
     * A fling sideways removes a row; the covers of the panel follow the shorter queue.
     */
    @Test
    fun aFlingRemovesTheTrackFromTheServiceQueue() {
        PanelFixture(4).use { f ->
            f.send(Intent("io.landaria.player.action.play"))
            val list = openQueue(f)
            val row = list.getChildAt(1)
            val at = IntArray(2).also { row.getLocationInWindow(it) }
            val y = at[1] + row.height / 2f
            val t = SystemClock.uptimeMillis()
            val root = f.activity.window.decorView
            // The touch starts a third of the way across the row and moves five times 30 px, 10 ms
            // apart, a quick 150 px sideways move.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.width / 3f, y, 0))
            for (i in 1..5) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, row.width / 3f + i * 30, y, 0))
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, row.width / 3f + 150, y, 0))
            f.frames(500)
            // Row 1 held Title 2; the service queue drops it.
            assertEquals(listOf("Title 1", "Title 3", "Title 4"), PlayingService.audios.items.map { it.artistName })

            f.send(Intent("io.landaria.player.action.next"))
            // Title 1 is playing, so next now leads to Title 3.
            assertEquals("Title 3", PlayingService.currentAudio!!.artistName)
            assertEquals("Title 3", f.activity.findViewById<TextView>(R.id.trackName)!!.text.toString())
            // The cover page shown is the one for the new current track, so the pager followed the
            // shorter queue.
            assertEquals(f.coverOf(PlayingService.currentAudio!!), f.shownCover())
        }
    }

    @Test
    fun savingTheQueueMakesAPlaylistOfItsTracks() {
        PanelFixture(3).use { f ->
            f.send(Intent("io.landaria.player.action.play"))
            val list = openQueue(f)
            // Moving row 0 down gives Title 2, Title 1, Title 3, the order the saved playlist must
            // keep.
            dragOneDown(f, list, 0)
            val save = f.activity.queueFragment!!.view!!.findViewById<TextView>(R.id.textSaveAsPlaylist)!!
            save.performClick()
            f.idle()
            val dialog = f.activity.supportFragmentManager.findFragmentByTag("CreatePlaylistDialog")!!
            dialog.view!!.findViewById<EditText>(R.id.edittext)!!.setText("Saved queue")
            dialog.view!!.findViewById<View>(R.id.buttonSaveNewDialog)!!.performClick()
            // The save finishes off the main thread; waitFor polls until the service's state is a
            // playlist.
            assertTrue(f.waitFor { PlayingService.currentState.isPlaylist() })

            // The playlist's database id is held as the state's path.
            val id = (PlayingService.currentState as LocalState).path!!.toLong()
            assertEquals(listOf("Title 2", "Title 1", "Title 3"), playlistDB().getPlaylist(id).map { it.artistName })
            // The queue is the playlist now: the save row shows its name and saves no more.
            f.idle()
            assertEquals("Saved queue", save.text.toString())
            assertFalse(save.isEnabled)
            // The playlist DB outlives the test.
            playlistDB().deletePlaylist(id)
        }
    }
}
