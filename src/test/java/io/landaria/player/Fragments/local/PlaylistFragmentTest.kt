/*
 * Drives the local playlists screens under Robolectric the way a user would: tracks are seeded,
 * the main screen is started, and playlists are created, filled, renamed and deleted through the
 * row menus and dialogs. The results are read back from the playlist database through playlists().
 * The private helpers carry the dialog steps. typeName fills and saves a name dialog found by its
 * fragment tag, addToPlaylist opens a track row's menu and either creates a playlist or picks one
 * by title, and titles and rowOf read the playlists screen's adapter. Database writes land later,
 * so each step waits with idleUntil or settle before the next one reads state.
 */
package io.landaria.player.Fragments.local

import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.Helpers.TrackListKit.fragment
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaylistFragmentTest {

    /**
     * The dialog must already be shown under tag, or the cast fails. The wait ends either way, so
     * a caller that expects a refusal reads the error label itself afterwards.
     */
    private fun MainActivity.typeName(tag: String, name: String) {
        val dialog = supportFragmentManager.findFragmentByTag(tag) as NewPlaylistDialog
        dialog.view!!.findViewById<EditText>(R.id.edittext).setText(name)
        dialog.view!!.findViewById<android.view.View>(R.id.buttonSaveNewDialog).performClick()
        // Saved, it closes; a taken name shows the error once the database answered.
        TrackListKit.idleUntil { dialog.isRemoving || !dialog.isAdded || dialog.view!!.findViewById<TextView>(R.id.error_label).visibility == android.view.View.VISIBLE }
    }

    /**
     * A null playlist takes the create path, which only opens the name dialog; the caller must
     * then fill it with typeName, as the first test does.
     */
    private fun MainActivity.addToPlaylist(tracks: TracksLocalFragment, position: Int, playlist: String?) {
        TrackListKit.pickFromRowMenu(tracks, position, R.id.itemAddToPlaylist)
        val dialog = supportFragmentManager.findFragmentByTag("ToPlaylistDialog") as ToPlaylistDialog
        if (playlist == null) {
            // No playlist is created while a scan runs (the main screen's start scans the library).
            TrackListKit.idleUntil { !MediaScanner.isScanning() }
            dialog.view!!.findViewById<android.view.View>(R.id.buttonCreateNew).performClick()
            TrackListKit.settle()
        } else {
            val list = dialog.view!!.findViewById<ListView>(R.id.playlistsListView)
            // Kept as a lambda so that each call re-reads the adapter, whose rows load later. A
            // missing adapter counts as zero rows, which gives an empty list and keeps the wait
            // going.
            val rows = { (0 until (list.adapter?.count ?: 0)).filter { (list.adapter as ToPlaylistDialog.PlaylistAdapter).listPlaylist[it].title == playlist } }
            TrackListKit.idleUntil { rows().isNotEmpty() }
            // With two playlists of the same title, the first matching row is clicked.
            list.performItemClick(null, rows().first(), 0)
        }
    }

    /** The titles the playlists screen shows, in its row order. */
    private fun titles(list: PlaylistFragment) = (0 until (list.adapter?.count ?: 0)).map { list.adapter!!.getItemAt(it).title }

    /** The row of [title] in the playlists screen, once it shows it. */
    private fun rowOf(list: PlaylistFragment, title: String): Int {
        TrackListKit.idleUntil { title in titles(list) }
        // This runs only after the wait has seen the title, so the index points at a shown row.
        return titles(list).indexOf(title)
    }

    /**
     * Maps each title to the artistName of its tracks in playlist order. For the seeded tracks
     * this holds the first value of each pair ("Alpha", "Beta"). Playlists with the same title
     * collapse into one key.
     */
    private fun playlists() = playlistDB().playlists.associate { it.title to playlistDB().getPlaylist(it.id).map { t -> t.artistName } }

    @Test
    fun createAddTwoTracksRenameDelete() {
        TrackListKit.seedTracks("Alpha" to "A", "Beta" to "B")
        val main = TrackListKit.startMain()
        val tracks = main.fragment<TracksLocalFragment>()

        // The first track goes into a new playlist through the create path. The second track joins
        // it by title once the first insert is seen, so Road ends with both tracks in order.
        main.addToPlaylist(tracks, 0, null)
        main.typeName("NewPlaylistDialog", "Road")
        TrackListKit.idleUntil { playlists()["Road"]?.size == 1 }
        main.addToPlaylist(tracks, 1, "Road")
        TrackListKit.idleUntil { playlists()["Road"]?.size == 2 }
        assertEquals(listOf("Alpha", "Beta"), playlists()["Road"])

        main.menuFragment.openItem(R.id.item_local_playlists, false)
        TrackListKit.settle()
        val list = main.fragment<PlaylistFragment>()
        // Renaming opens the same dialog class under the tag "editDialog". The tracks must survive
        // the rename in their order.
        TrackListKit.pickFromRowMenu(list, rowOf(list, "Road"), R.id.itemRename)
        main.typeName("editDialog", "Trip")
        TrackListKit.idleUntil { "Trip" in playlists() }
        assertEquals(listOf("Alpha", "Beta"), playlists()["Trip"])

        TrackListKit.pickFromRowMenu(list, rowOf(list, "Trip"), R.id.itemDelete)
        (main.supportFragmentManager.findFragmentByTag("SureDialog") as SureDialog).view!!.findViewById<android.view.View>(R.id.buttonSure).performClick()
        // Waits for both the database and the screen, because the list refreshes separately from
        // the delete.
        TrackListKit.idleUntil { "Trip" !in playlists() && "Trip" !in titles(list) }
        assertEquals(false, "Trip" in playlists())
        assertEquals(false, "Trip" in titles(list))
    }

    @Test
    fun theToolbarCreatesAPlaylistAndATakenNameIsRefused() {
        val main = TrackListKit.startMain()
        main.menuFragment.openItem(R.id.item_local_playlists, false)
        TrackListKit.settle()
        shadowOf(main).clickMenuItem(R.id.miAddPlaylist)
        TrackListKit.settle()
        main.typeName("NewPlaylistDialog", "Road")
        TrackListKit.idleUntil { "Road" in playlists() }

        shadowOf(main).clickMenuItem(R.id.miAddPlaylist)
        TrackListKit.settle()
        // The name differs only in case. typeName returns because the error label shows while the
        // dialog stays open, and the database still holds a single case-insensitive "road".
        main.typeName("NewPlaylistDialog", "ROAD")
        val dialog = main.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog
        assertEquals(main.getString(R.string.name_is_taken), dialog.view!!.findViewById<TextView>(R.id.error_label).text.toString())
        assertEquals(1, playlistDB().playlists.count { it.title.equals("road", true) })
    }

    @Test
    fun aPlaylistRowCountsItsTracksAndTheScreenCanBeLeft() {
        TrackListKit.seedTracks("Alpha" to "A", "Beta" to "B")
        // The playlist is filled straight in the database before the main screen starts, so the
        // screen's first load shows it.
        playlistDB().insertAudios(PlaylistDB.loadLocalAudios(), playlistDB().insertPlaylist("Road"), false)
        val main = TrackListKit.startMain()
        main.menuFragment.openItem(R.id.item_local_playlists, false)
        TrackListKit.settle()
        val rows = main.fragment<PlaylistFragment>().view!!.findViewById<AbsListView>(android.R.id.list)
        // Only rows that are laid out are children of the list, so Road must be on screen. Only
        // the count prefix of the subtitle is checked, since the text after the dash is not fixed.
        val road = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView?>(R.id.textTitle)?.text == "Road" }
        assertTrue(road.findViewById<TextView>(R.id.textSubTitle).text.startsWith("2 tracks - "))

        main.menuFragment.openItem(R.id.item_local_folders, false)
        TrackListKit.idleUntil { main.supportFragmentManager.findFragmentById(R.id.frgmCont_Main) is LocalFolderFragment }
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frgmCont_Main) is LocalFolderFragment)
    }

    @Test
    fun aPlaylistsOwnTracksAreNotOfferedItAgain() {
        TrackListKit.seedTracks("Alpha" to "A")
        val road = playlistDB().insertPlaylist("Road")
        playlistDB().insertAudios(PlaylistDB.loadLocalAudios(), road, false)
        val main = TrackListKit.startMain()
        main.menuFragment.openItem(R.id.item_local_playlists, false)
        TrackListKit.settle()
        val list = main.fragment<PlaylistFragment>()
        // The row click is called directly to open Road's tracks. The last TracksLocalFragment in
        // the manager is taken because the library's track list may be in it too.
        list.onItemClick(list.view!!.findViewById(android.R.id.list), list.view!!, rowOf(list, "Road"), 0)
        TrackListKit.settle()
        val tracks = main.supportFragmentManager.fragments.last { it is TracksLocalFragment } as TracksLocalFragment

        TrackListKit.pickFromRowMenu(tracks, 0, R.id.itemAddToPlaylist)
        val dialog = main.supportFragmentManager.findFragmentByTag("ToPlaylistDialog") as ToPlaylistDialog
        // The titles as the dialog's rows show them.
        val rows = dialog.view!!.findViewById<ListView>(R.id.playlistsListView)
        // Each row view is built through getView, so the check reads the text a user would see.
        val offered = (0 until rows.adapter.count).map { rows.adapter.getView(it, null, rows).findViewById<TextView>(R.id.textTitle).text.toString() }
        // Road already holds the track, so it is left out, and only these two playlists are
        // offered, in this order.
        assertEquals(listOf("Recently added", "Default Playlist"), offered)
    }
}
