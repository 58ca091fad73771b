/*
 * Tests the library scan end to end on Robolectric. Each test writes silent WAV files with
 * LibraryFixture (tagged or untagged, and in one case with a cue sheet) into a temporary folder
 * and chooses that folder for scanning. It then runs a scan, either directly with scanNow or
 * through the pull-to-refresh gesture in MainActivity, and reads back alltracks through dbTracks
 * ("title|artist|album|composer", ordered by title) or the rows the list shows. The genre given to
 * tags lands in the fourth column. The @After step empties the library because the playlist
 * database outlives a test.
 */
package io.landaria.player.Tasks

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ListView
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Tasks.LibraryFixture.awaitScan
import io.landaria.player.Tasks.LibraryFixture.chooseScanFolder
import io.landaria.player.Tasks.LibraryFixture.dbTracks
import io.landaria.player.Tasks.LibraryFixture.idle
import io.landaria.player.Tasks.LibraryFixture.rows
import io.landaria.player.Tasks.LibraryFixture.scanNow
import io.landaria.player.Tasks.LibraryFixture.startMain
import io.landaria.player.Tasks.LibraryFixture.tags
import io.landaria.player.Tasks.LibraryFixture.waitFor
import io.landaria.player.Tasks.LibraryFixture.wav
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class MediaScannerTest {

    /**
     * TemporaryFolder gives each test fresh folders, deleted afterwards, so scanned paths never
     * carry over between tests.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun clear() = LibraryFixture.clearLibrary()

    @Test
    fun pullToRefreshInTheTracksListScansTheChosenFolderAndTheListShowsItsTracks() {
        val music = tmp.newFolder("Music")
        wav(music.resolve("a.wav"), 2, tags("Song A", "Artist A", "Album A", "Rock", 1))
        wav(music.resolve("b.wav"), 3, tags("Song B", "Artist B", "Album B", "Jazz", 2))
        // An untagged file in a subfolder shows that the scan walks subfolders and names such a
        // track after its file name without the extension.
        wav(music.resolve("sub/plain name.wav"), 2)
        chooseScanFolder(music)
        val activity = startMain()
        // The library is empty here, so LibraryFixture.open, which waits for rows, would time out.
        // The list is opened by a plain click instead, so the pull lands on its pull-to-refresh
        // layout.
        activity.findViewById<View>(R.id.item_local_tracks)!!.performClick()
        idle()

        LibraryFixture.pull(activity)
        // awaitScan waits through both scans the pull starts (fast, then full). The waitFor after
        // it gives the list time to reload its three rows.
        awaitScan()
        waitFor { rows(activity).size == 3 }

        assertEquals(listOf("Song A|Artist A|Album A|Rock", "Song B|Artist B|Album B|Jazz", "plain name|||"), dbTracks())
        // The file without tags is listed under its name.
        assertEquals(listOf(listOf("plain name", "Unknown artist", "00:02"), listOf("Song A", "Artist A", "00:02"),
                listOf("Song B", "Artist B", "00:03")), rows(activity))
        // The scan also fills "recently added" (playlist 1).
        assertEquals(3, playlistDB().getPlaylist(1L).size)
    }

    @Test
    fun pullOnATracksListThatHoldsRowsScansAgain() {
        val music = tmp.newFolder("Music")
        wav(music.resolve("a.wav"), 2, tags("Song A", "Artist A", "Album A", "Rock"))
        chooseScanFolder(music)
        // The table is empty, so scanNow runs a full scan, and the list already holds Song A when
        // open waits for rows.
        scanNow()
        val activity = startMain()
        LibraryFixture.open(activity, R.id.item_local_tracks)
        // b.wav appears only after the list is showing, so only the rescan started by the pull can
        // add it.
        wav(music.resolve("b.wav"), 2, tags("Song B", "Artist B", "Album B", "Jazz"))

        LibraryFixture.pull(activity)
        waitFor { rows(activity).size == 2 }
        assertEquals(listOf("Song A|Artist A|Album A|Rock", "Song B|Artist B|Album B|Jazz"), dbTracks())
    }

    @Test
    fun scanFolderChosenInSettingsReplacesTheLibraryOnTheNextPull() {
        val old = tmp.newFolder("Old")
        val chosen = tmp.newFolder("Chosen")
        wav(old.resolve("old.wav"), 2, tags("Old song", "X", "Y", "Z"))
        wav(chosen.resolve("new.wav"), 2, tags("New song", "X", "Y", "Z"))
        chooseScanFolder(old)
        scanNow()
        // Stores 2 as the last scan type, the value scanNow writes for a library that already
        // holds tracks.
        App.preferences.edit().putInt("last_scan_type", 2).commit()

        val settings = Robolectric.buildActivity(PrefActivity::class.java).setup().get()
        idle()
        settings.findViewById<View>(R.id.prefScanFolder)!!.performClick()
        idle()
        // The dialog is found by its fragment tag. Its last two buttons, in the depth-first order
        // of findViewsOf, are taken as choose and done.
        val dialog = settings.supportFragmentManager.findFragmentByTag("FoldersChooserDialog") as FoldersChooserDialog
        val picker = dialog.view!!
        val folders = picker.findViewsOf(ListView::class.java).single()
        val (choose, done) = picker.findViewsOf(Button::class.java).takeLast(2)
        // Clicks the adapter entry equal to name. The old folder's path is entered from the root
        // one segment at a time, for example "tmp", then "junit1", then "Old".
        fun enter(name: String) {
            val position = (0 until folders.adapter.count).first { folders.adapter.getItem(it) == name }
            folders.performItemClick(null, position, 0)
        }
        (old.path.split('/').filter { it.isNotEmpty() }).forEach { enter(it) }
        choose.performClick()   // the old folder is unmarked
        enter("..")
        enter("Chosen")
        choose.performClick()   // the new one is marked
        done.performClick()
        // Confirming a different folder empties the track table, and the saved folder set then
        // holds only the chosen path.
        waitFor { playlistDB().isTrackTableEmpty() }
        assertEquals(setOf(chosen.path), App.preferences.getStringSet("scanfolder2", null))

        // A new activity, a pull and a full wait then fill the library from the chosen folder
        // alone.
        val activity = startMain()
        activity.findViewById<View>(R.id.item_local_tracks)!!.performClick()
        idle()
        LibraryFixture.pull(activity)
        awaitScan()
        assertEquals(listOf("New song|X|Y|Z"), dbTracks())
    }

    @Test
    fun withNoFolderChosenTheScanWalksTheStorage() {
        // With no folders given, chooseScanFolder still mounts storage and clears the library.
        // Removing the preference afterwards leaves no folder chosen at all.
        val storage = Environment.getExternalStorageDirectory()
        wav(storage.resolve("Music/song.wav"), 2, tags("Stored", "A", "B", "C"))
        chooseScanFolder()
        App.preferences.edit().remove("scanfolder2").commit()

        scanNow()

        assertEquals(listOf("Stored|A|B|C"), dbTracks())
    }

    @Test
    fun rescanKeepsUnchangedRowsRereadsChangedFilesAndDropsRemovedOnes() {
        val music = tmp.newFolder("Music")
        val kept = wav(music.resolve("kept.wav"), 2, tags("Kept", "A", "B", "C"))
        val changed = wav(music.resolve("changed.wav"), 2, tags("Before", "A", "B", "C"))
        val removed = wav(music.resolve("removed.wav"), 2, tags("Removed", "A", "B", "C"))
        chooseScanFolder(music)
        scanNow()
        // A row the rescan must keep as it is, since its file did not change.
        playlistDB().db.execSQL("UPDATE alltracks SET title = 'Kept (edited in the app)' WHERE _data = ?", arrayOf(kept.path))
        wav(changed, 2, tags("After", "A", "B", "C"))
        // Moves the modified time 5 s ahead so the rescan sees the rewritten file as changed even
        // if the rewrite kept the same timestamp.
        changed.setLastModified(changed.lastModified() + 5000)
        removed.delete()
        wav(music.resolve("added.wav"), 2, tags("Added", "A", "B", "C"))

        scanNow()

        // Added is read, changed is reread as After, the kept row keeps its edited title, and the
        // removed file's row is gone.
        assertEquals(listOf("Added|A|B|C", "After|A|B|C", "Kept (edited in the app)|A|B|C"), dbTracks())
    }

    @Test
    fun filesNotLongerThanTheChosenShortLimitAreSkipped() {
        val music = tmp.newFolder("Music")
        // Lengths of 5 and 6 seconds straddle the limit: a file exactly 5 s long is skipped as
        // well, since only longer files are kept.
        wav(music.resolve("five.wav"), 5, tags("Five", "A", "B", "C"))
        wav(music.resolve("six.wav"), 6, tags("Six", "A", "B", "C"))
        chooseScanFolder(music)
        App.preferences.edit().putInt("skipshorttime_pos", 1).commit()   // 5 seconds

        scanNow()

        assertEquals(listOf("Six|A|B|C"), dbTracks())
    }

    @Test
    fun latin1TagsAreDecodedWithTheChosenEncodingWhileUnicodeTagsStayAsTheyAre() {
        val music = tmp.newFolder("Music")
        // A tag written by a Cyrillic tagger: cp1251 bytes stored as ISO-8859-1 text.
        val cp1251 = String("Привет".toByteArray(charset("Cp1251")), Charsets.ISO_8859_1)
        wav(music.resolve("latin1.wav"), 2, mapOf(FieldKey.TITLE to cp1251, FieldKey.ARTIST to "Latin"))
        wav(music.resolve("unicode.wav"), 2, mapOf(FieldKey.TITLE to "Мир", FieldKey.ARTIST to "Unicode"))
        chooseScanFolder(music)
        // With Cp1251 chosen, the ISO-8859-1 title's bytes are read as Cp1251 and give "Привет".
        // The title written as Unicode, "Мир", is stored unchanged.
        App.preferences.edit().putString("encoding", "Russian - Cp1251").commit()

        scanNow()

        assertEquals(listOf("Мир|Unicode||", "Привет|Latin||"), dbTracks())
    }

    @Test
    fun cueSheetCutsItsFileIntoTracksThatReplaceTheWholeFileRow() {
        val music = tmp.newFolder("Music")
        wav(music.resolve("album.wav"), 10)
        // One 10-second file is cut into two tracks. INDEX uses minutes:seconds:frames, so Outro
        // starts at 00:04:00, that is 4 s.
        music.resolve("album.cue").writeText("""
            PERFORMER "Band"
            TITLE "Live"
            REM GENRE Rock
            REM DATE 1999
            FILE "album.wav" WAVE
              TRACK 01 AUDIO
                TITLE "Intro"
                INDEX 01 00:00:00
              TRACK 02 AUDIO
                TITLE "Outro"
                PERFORMER "Guest"
                INDEX 01 00:04:00
        """.trimIndent())
        chooseScanFolder(music)

        scanNow()

        val rows = playlistDB().db.rawQuery("select title, artist, album, composer, track, time1, time2, duration, year, cue_file_path " +
                "from alltracks order by track", null).use {
            val list = ArrayList<String>()
            while (it.moveToNext()) list += (0..9).joinToString("|") { i -> it.getString(i) }
            list
        }
        val cue = music.resolve("album.cue").path
        // Album comes from the sheet's TITLE, genre and year from its REM lines, and each artist
        // from the track's PERFORMER or else the sheet's. Outro runs to the file's end: time2 is 0
        // and duration 10 − 4 = 6. Only two rows exist, so no row for the whole file remains.
        assertEquals(listOf("Intro|Band|Live|Rock|1|0|4|4|1999|$cue", "Outro|Guest|Live|Rock|2|4|0|6|1999|$cue"), rows)
    }

    @Test
    fun featuredArtistMovesFromTheArtistIntoTheTitle() {
        val music = tmp.newFolder("Music")
        wav(music.resolve("a.wav"), 2, mapOf(FieldKey.TITLE to "Song", FieldKey.ARTIST to "Main (feat. Guest)"))
        wav(music.resolve("b.wav"), 2, mapOf(FieldKey.TITLE to "Tune", FieldKey.ARTIST to "Solo ft. Other"))
        chooseScanFolder(music)

        scanNow()

        // The part from "feat." or "ft." onward moves from the artist to the end of the title,
        // whether or not it is in brackets.
        assertEquals(listOf("Song (feat. Guest)|Main||", "Tune ft. Other|Solo||"), dbTracks())
    }

    /**
     * Collects views of the type depth-first in child order, the receiver included. Callers rely
     * on this order when they take the last two buttons.
     */
    private fun <T : View> View.findViewsOf(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this))
        this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).findViewsOf(type) }
        else -> emptyList()
    }

    @Test
    fun aFastScanThatFailsOnARowLeavesNoTransactionOpen() {
        // MediaStore lists a track without a title, which the insert refuses.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                    MatrixCursor(projection).apply { addRow(arrayOf("/music/a.mp3", "Album", "Artist", null, 1, 0, 60000, 1000)) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        chooseScanFolder()
        // Sets last_scan_type to 0, the state in which scanSafe runs the fast scan the test name
        // refers to.
        App.preferences.edit().putInt("last_scan_type", 0).commit()

        MediaScanner().scanSafe()

        // scanSafe runs on the test thread, and inTransaction reports on the calling thread's
        // session, so a transaction the failed row left open would show here.
        assertFalse(playlistDB().db.inTransaction())
    }
}
