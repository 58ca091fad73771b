/*
 * Scans a temporary Music folder into the library, opens the folders screen in the main activity,
 * and checks what its rows show and where they lead. It also checks what hiding or deleting the
 * Live subfolder does. onLiveFolder builds the same tree for the action tests, runs the chosen
 * menu action on row 0 and confirms it in the sure dialog. Each test clears the library
 * afterwards, and the temporary folder is removed by its rule.
 */
package io.landaria.player.Fragments.local

import android.view.View
import io.landaria.player.Adapters.FolderAdapter
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Tasks.LibraryFixture
import io.landaria.player.Tasks.LibraryFixture.clickRow
import io.landaria.player.Tasks.LibraryFixture.content
import io.landaria.player.Tasks.LibraryFixture.open
import io.landaria.player.Tasks.LibraryFixture.rows
import io.landaria.player.Tasks.LibraryFixture.tags
import io.landaria.player.Tasks.LibraryFixture.waitFor
import io.landaria.player.Tasks.LibraryFixture.wav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalFolderFragmentTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun clear() = LibraryFixture.clearLibrary()

    @Test
    fun foldersScreenListsTheScannedFolderOpensItsSubfolderAndPlaysItsFile() {
        val music = tmp.newFolder("Music")
        wav(music.resolve("top.wav"), 2, tags("Top song", "Artist", "Album", "Rock"))
        // Left untagged, so its row falls back to the file name and an unknown artist.
        val inner = wav(music.resolve("Live/inner.wav"), 3)
        // A sibling whose name begins with "Live" keeps its track to itself.
        wav(music.resolve("Live2/other.wav"), 4, tags("Other song", "Artist", "Album", "Rock"))
        LibraryFixture.chooseScanFolder(music)
        LibraryFixture.scanNow()
        val activity = LibraryFixture.startMain()

        open(activity, R.id.item_local_folders)
        // The library's top folder: its subfolder (with its track count), then its own tracks.
        assertEquals(listOf(listOf("Live", "Tracks: 1"), listOf("Live2", "Tracks: 1"), listOf("Top song", "Artist", "00:02")),
                rows(activity))

        // Opening Live replaces the rows with that folder's single track; the 00:03 is the three
        // seconds given to wav.
        clickRow(activity, "Live")
        assertEquals(listOf(listOf("inner", "Unknown artist", "00:03")), rows(activity))

        // Tapping the track row starts playback, which reaches the service asynchronously, hence
        // the waitFor on the current path.
        clickRow(activity, "inner", opensList = false)
        waitFor { PlayingService.currentAudio?.path == inner.path }
        assertEquals(inner.path, PlayingService.currentAudio?.path)

        // Back climbs to the parent folder.
        (content(activity) as LocalFolderFragment).onBackPressed()
        // Waits until the parent's three rows are back before checking the first one.
        waitFor { rows(activity).size == 3 }
        assertEquals(listOf("Live", "Tracks: 1"), rows(activity)[0])
    }

    /**
     * The folders screen over Music with a "Live" subfolder and its sibling "Live2"; the menu action chosen on the
     * Live row, confirmed.
     */
    private fun onLiveFolder(menuItem: Int): Pair<MainActivity, File> {
        val music = tmp.newFolder("Music")
        wav(music.resolve("top.wav"), 2, tags("Top song", "Artist", "Album", "Rock"))
        wav(music.resolve("Live/inner.wav"), 3)
        wav(music.resolve("Live2/other.wav"), 4, tags("Other song", "Artist", "Album", "Rock"))
        LibraryFixture.chooseScanFolder(music)
        LibraryFixture.scanNow()
        val activity = LibraryFixture.startMain()
        open(activity, R.id.item_local_folders)
        // Row 0 is Live, the first subfolder, so its action controller receives the menu item.
        val adapter = (content(activity) as LocalFolderFragment).adapter as FolderAdapter
        adapter.getActionController(0)!!.handleMenuItem(menuItem, 0)
        LibraryFixture.idle()
        activity.supportFragmentManager.findFragmentByTag("SureDialog")!!.view!!.findViewById<View>(R.id.buttonSure).performClick()
        // This condition holds after either action: hiding leaves Live with 0 tracks, and trashing
        // removes its row.
        waitFor { rows(activity).none { it == listOf("Live", "Tracks: 1") } }
        return activity to music.resolve("Live")
    }

    @Test
    fun hidingAFolderDropsItsTracksFromTheLibraryButKeepsItsFiles() {
        val (activity, live) = onLiveFolder(R.id.menu_hide)

        assertEquals(listOf(listOf("Live", "Tracks: 0"), listOf("Live2", "Tracks: 1"), listOf("Top song", "Artist", "00:02")),
                rows(activity))
        // Only the two tagged tracks remain in the database; inner.wav's entry is gone even though
        // the file stays on disk.
        assertEquals(listOf("Other song|Artist|Album|Rock", "Top song|Artist|Album|Rock"), LibraryFixture.dbTracks())
        assertTrue(live.resolve("inner.wav").exists())
    }

    @Test
    fun deletingAFolderRemovesItFromDiskAndLibrary() {
        val (activity, live) = onLiveFolder(R.id.menu_trash)

        assertEquals(listOf(listOf("Live2", "Tracks: 1"), listOf("Top song", "Artist", "00:02")), rows(activity))
        assertEquals(listOf("Other song|Artist|Album|Rock", "Top song|Artist|Album|Rock"), LibraryFixture.dbTracks())
        assertFalse(live.exists())
        // No folder row for Live may remain in tablefolders; use closes the cursor once the count
        // is read.
        playlistDB().db.rawQuery("select count(*) from tablefolders where _data = ?", arrayOf(live.path)).use {
            it.moveToFirst()
            assertEquals(0, it.getInt(0))
        }
    }
}
