/*
 * Scans three tagged two-second tracks before each test, opens the albums, artists or genres list
 * of the main activity, then opens one item and compares the tracks it shows. The tags are chosen
 * so that each album has one track, Artist A spans two albums, and Rock spans two artists, which
 * the expected rows rely on.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.LibraryFixture
import io.landaria.player.Tasks.LibraryFixture.chooseScanFolder
import io.landaria.player.Tasks.LibraryFixture.clickRow
import io.landaria.player.Tasks.LibraryFixture.content
import io.landaria.player.Tasks.LibraryFixture.open
import io.landaria.player.Tasks.LibraryFixture.rows
import io.landaria.player.Tasks.LibraryFixture.tags
import io.landaria.player.Tasks.LibraryFixture.wav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The albums, artists and genres lists group the scanned tracks, and each item leads to its tracks. */
@RunWith(RobolectricTestRunner::class)
class LocalListsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var activity: MainActivity

    @Before
    fun scanAndStart() {
        val music = tmp.newFolder("Music")
        wav(music.resolve("a1.wav"), 2, tags("Song A1", "Artist A", "Album X", "Rock"))
        wav(music.resolve("a2.wav"), 2, tags("Song A2", "Artist A", "Album Y", "Jazz"))
        wav(music.resolve("b1.wav"), 2, tags("Song B1", "Artist B", "Album Z", "Rock"))
        chooseScanFolder(music)
        LibraryFixture.scanNow()
        activity = LibraryFixture.startMain()
    }

    @After
    fun clear() = LibraryFixture.clearLibrary()

    /** The titles of the track rows (title, artist, length) the list shows. */
    private fun trackTitles() = rows(activity).filter { it.size == 3 && it[2].matches(Regex("\\d\\d:\\d\\d")) }.map { it[0] }

    @Test
    fun albumsListGroupsTracksByAlbumAndAnAlbumOpensItsTracks() {
        open(activity, R.id.item_local_albums)
        assertEquals(listOf(listOf("Album X", "Artist A"), listOf("Album Y", "Artist A"), listOf("Album Z", "Artist B")),
                rows(activity).map { it.take(2) })
        // Each album holds exactly one of the seeded tracks.
        assertTrue(rows(activity).all { it[2].endsWith(": 1") })

        clickRow(activity, "Album X")

        assertTrue(content(activity) is TracksLocalFragment)
        // Only Song A1 carries Album X.
        assertEquals(listOf("Song A1"), trackTitles())
    }

    @Test
    fun artistsListCountsAlbumsAndTracksAndAnArtistOpensItsTracks() {
        open(activity, R.id.item_local_artists)
        // Artist A has A1 and A2 on two albums, while Artist B has only B1.
        assertEquals(listOf(listOf("Artist A", "Albums: 2    Tracks: 2"), listOf("Artist B", "Albums: 1    Tracks: 1")), rows(activity))

        clickRow(activity, "Artist A")

        assertTrue(content(activity) is TracksLocalFragment)
        // Ordered by date added, which is the same for both.
        assertEquals(listOf("Song A1", "Song A2"), trackTitles().sorted())
    }

    @Test
    fun genresListGroupsTracksByGenreAndAGenreOpensOnlyItsTracks() {
        open(activity, R.id.item_local_genres)
        // The two-second tracks add up to far less than a minute, so each genre row shows 0 min.
        assertEquals(listOf(listOf("Jazz", "1 track - 0 min"), listOf("Rock", "2 tracks - 0 min")), rows(activity))

        clickRow(activity, "Rock")

        assertTrue(content(activity) is TracksLocalFragment)
        // A2 is Jazz, so the Rock list holds only A1 and B1.
        assertEquals(listOf("Song A1", "Song B1"), trackTitles())
    }
}
