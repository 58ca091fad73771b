/*
 * Seeds a small library through TrackListKit, opens the main screen's track list and drives track
 * actions the way a user would: a row tap to start playback, a row's ⋮ menu, a long-press
 * selection with its action mode, and the delete confirmation. Each test then checks the playing
 * queue in PlayingService, the playlist database or the list adapter. Order matters: tracks are
 * seeded before startMain so the library already holds them, and each step is followed by settle
 * or idleUntil so the io and database threads finish before anything is asserted.
 */
package io.landaria.player.Helpers.actioncontroller

import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.Helpers.TrackListKit.fragment
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import android.widget.ListView
import androidx.appcompat.view.ActionMode
import android.view.View
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackActionsTest {

    /**
     * Names of the queued tracks in queue order, so whole queues can be compared as plain lists.
     */
    private fun queue() = PlayingService.audios.items.map { it.artistName }

    @Test
    fun playNextGoesAfterTheCurrentTrackAndPlayLaterToTheEnd() {
        TrackListKit.seedTracks("Alpha" to "A", "Beta" to "B", "Gamma" to "C")
        val tracks = TrackListKit.startMain().fragment<TracksLocalFragment>()
        val list = tracks.view!!.findViewById<ListView>(android.R.id.list)
        // Clicks the first row after the list's header views; the wait below blocks until
        // PlayingService reports Alpha as the current track.
        tracks.onItemClick(list, list.getChildAt(list.headerViewsCount), list.headerViewsCount, 0)
        TrackListKit.idleUntil { PlayingService.currentAudio?.artistName == "Alpha" }

        // Queue and playing index taken before either menu action, as the base the expected queue
        // is built from.
        val queue = queue()
        val current = PlayingService.indexTrack
        // As the assertion below shows, adapter row 2 is Gamma and row 0 is Alpha; play next
        // inserts Gamma right after the current track, and add to queue appends Alpha at the end.
        TrackListKit.pickFromRowMenu(tracks, 2, R.id.menu_track_to_next)
        TrackListKit.pickFromRowMenu(tracks, 0, R.id.menu_track_add_to_queue)

        // Worked case: with a queue of Alpha, Beta, Gamma and current index 0, the expected queue
        // is Alpha, Gamma, Beta, Gamma, Alpha.
        assertEquals(queue.take(current + 1) + "Gamma" + queue.drop(current + 1) + "Alpha", queue())
        // Inserting after the current track must leave the current index and the current track
        // unchanged.
        assertEquals(current, PlayingService.indexTrack)
        assertEquals("Alpha", PlayingService.currentAudio?.artistName)
    }

    @Test
    fun selectedTracksGoToTheEndOfTheQueueTogether() {
        TrackListKit.seedTracks("Alpha" to "A", "Beta" to "B", "Gamma" to "C")
        val main = TrackListKit.startMain()
        val tracks = main.fragment<TracksLocalFragment>()
        val list = tracks.view!!.findViewById<ListView>(android.R.id.list)
        // Row views made directly by the adapter, passed as the view argument of the item
        // callbacks.
        val row = { i: Int -> tracks.adapter!!.getView(i, null, list)!! }

        val queue = queue()
        // A long press starts the selection, a tap adds a row to it.
        tracks.onItemLongClick(list, row(1), list.headerViewsCount + 1, 0)
        // Both positions are adapter indices shifted by headerViewsCount, because the ListView
        // counts its headers first; rows 1 and 2 are Beta and Gamma.
        tracks.onItemClick(list, row(2), list.headerViewsCount + 2, 0)
        // The action mode the long press started is read by reflection from the private
        // mActionMode field of AppCompat's delegate, so this line depends on that class and field
        // name.
        val mode = Class.forName("androidx.appcompat.app.AppCompatDelegateImpl").getDeclaredField("mActionMode").apply { isAccessible = true }.get(main.delegate) as ActionMode
        // Fires the action mode's play later entry as if tapped; the selected tracks must be
        // appended after the existing queue, in list order.
        mode.menu.performIdentifierAction(R.id.menu_play_later, 0)
        TrackListKit.settle()

        assertEquals(queue + listOf("Beta", "Gamma"), queue())
    }

    @Test
    fun deletingAFileTakesItOutOfTheLibraryAndItsPlaylists() {
        val files = TrackListKit.seedTracks("Alpha" to "A", "Beta" to "B")
        val road = playlistDB().insertPlaylist("Road")
        // The playlist holds both tracks in the reverse of the library order.
        playlistDB().insertAudios(PlaylistDB.loadLocalAudios().reversed(), road, false)
        val main = TrackListKit.startMain()
        val tracks = main.fragment<TracksLocalFragment>()
        // Alpha's row is found by name, so the list's sort order decides the index.
        val alpha = tracks.adapter!!.audioList.items.indexOfFirst { it.artistName == "Alpha" }

        TrackListKit.pickFromRowMenu(tracks, alpha, R.id.itemDeleteFile)
        (main.supportFragmentManager.findFragmentByTag("DeleteFileSureDialog") as SureDialog).view!!.findViewById<View>(R.id.buttonSure).performClick()
        // The adapter dropping to one row marks the end of the deletion on the background threads.
        TrackListKit.idleUntil { tracks.adapter!!.audioList.size() == 1 }

        // The file, the library rows, the playlist and the shown list must all have lost Alpha.
        assertFalse(files[0].exists())
        assertEquals(listOf("Beta"), PlaylistDB.loadLocalAudios().map { it.artistName })
        assertEquals(listOf("Beta"), playlistDB().getPlaylist(road).map { it.artistName })
        assertEquals(listOf("Beta"), tracks.adapter!!.audioList.items.map { it.artistName })
    }

    @Test
    fun goToAlbumOpensTheTracksOfTheAlbum() {
        TrackListKit.seedTracks("Alpha" to "Road", "Beta" to "Sea", "Gamma" to "Road")
        val main = TrackListKit.startMain()
        val tracks = main.fragment<TracksLocalFragment>()

        // Gamma's album is Road, which it shares with Alpha, so the album screen must list both.
        TrackListKit.pickFromRowMenu(tracks, tracks.adapter!!.audioList.items.indexOfFirst { it.artistName == "Gamma" }, R.id.itemGotoAlbum)
        TrackListKit.settle()

        // The album screen replaces the fragment in the main container and is itself a
        // TracksLocalFragment.
        val album = main.supportFragmentManager.findFragmentById(R.id.frgmCont_Main) as TracksLocalFragment
        assertEquals("Road", album.state.title)
        // Compared as a set, so the album screen's sort order does not matter.
        assertEquals(setOf("Alpha", "Gamma"), album.adapter!!.audioList.items.map { it.artistName }.toSet())
    }
}
