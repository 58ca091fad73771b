/*
 * Tests the online cover dialog against a local cover server that serves the PNG files of a
 * temporary folder. The folder holds two covers named after one artist and album and one unrelated
 * cover. The only library track is a tagged WAV file. openCovers scans the music folder and starts
 * the main activity. It then waits for the now-playing panel's own cover fetch, swaps in an image
 * pipeline that can decode here, and opens the dialog from the album's menu. stop closes the
 * server and empties the library and the images table, so no cover carries over into the next
 * test.
 */
package io.landaria.player.Dialogs

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import io.landaria.player.BuildConfig
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.CoverDb
import io.landaria.player.Helpers.PlayerDbHelper
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.CoverLoadTask
import io.landaria.player.Tasks.LibraryFixture
import io.landaria.player.Tasks.LibraryFixture.tags
import io.landaria.player.Tasks.LibraryFixture.wav
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.replacement.CoverServer
import org.jaudiotagger.audio.AudioFileIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.URI
import javax.imageio.ImageIO

/** Covers searched through the replacement cover server (its folder holds the covers), chosen, removed. */
@RunWith(RobolectricTestRunner::class)
class CoversDialogTest {

    /**
     * Both folders come from this rule, so every test starts with new, empty "covers" and "Music"
     * folders.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Set in start and closed in stop, so each test has its own server.
     */
    private lateinit var server: CoverServer
    private lateinit var music: File
    /**
     * Set only by openCovers or by the last test itself; isOpen reads it, so it can only be called
     * after one of them.
     */
    private lateinit var activity: MainActivity

    /**
     * Writes a square PNG of one solid colour: side 800 and RED give an 800 by 800 red image. The
     * graphics context is disposed before the image is written.
     */
    private fun png(file: File, side: Int, color: Color) {
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, side, side); dispose() }
        ImageIO.write(image, "png", file)
    }

    @Before
    fun start() {
        // Both "Artist A - Album X" files match the track, while "Other - Thing" matches nothing
        // the tests search for.
        val covers = tmp.newFolder("covers")
        png(covers.resolve("Artist A - Album X.png"), 800, Color.RED)
        png(covers.resolve("Artist A - Album X (2).png"), 300, Color.BLUE)
        png(covers.resolve("Other - Thing.png"), 300, Color.GREEN)
        // bound retries the constructor while it throws BindException, pausing 200 ms each time,
        // and gives up after two minutes.
        server = DialogsFixture.bound { CoverServer(covers) }
        music = tmp.newFolder("Music")
        wav(music.resolve("one.wav"), 2, tags("Song A1", "Artist A", "Album X", "Rock"))
    }

    @After
    fun stop() {
        // The images table is emptied as well, because a cover cached by one test would satisfy
        // the wait in openCovers of the next.
        server.close()
        LibraryFixture.clearLibrary()
        AppHolder.getInstance().database.delete("images", null, null)
    }

    /**
     * single() throws unless the library holds exactly one track, so this helper only works before
     * a second file is scanned.
     */
    private fun track(): AbsAudio = playlistDB().allPlaylistTracks.single()

    /** Scans, starts the app and opens "Find cover" of the album; the dialog searches at once. */
    private fun openCovers(): CoversDialog {
        LibraryFixture.chooseScanFolder(music)
        LibraryFixture.scanNow()
        activity = LibraryFixture.startMain()
        // The now-playing panel fetches the current track's cover from the server on its own: it is let finish
        // first, so that it doesn't overwrite what the dialog does.
        val key = IdentifierBuilder.audioIdentifiers(track(), true).first()
        // Polls until the images table has an entry under the track's first identifier, which is
        // the panel's fetch being done.
        LibraryFixture.waitFor { AppHolder.getInstance().findImageByIdentifier(key) != null }
        // Done only after startMain, because the pipeline is built from the running application.
        DialogsFixture.javaImagePipeline(activity.application)
        // Row 0 is the only album row, since the library holds one track.
        DialogsFixture.pickFromMenu(activity, LibraryFixture.open(activity, R.id.item_local_albums), 0, R.id.menuCoverOnline)
        // The cast fails with an exception if picking the menu item didn't open the dialog.
        return activity.supportFragmentManager.findFragmentByTag(CoversDialog::class.java.simpleName) as CoversDialog
    }

    private fun isOpen() = activity.supportFragmentManager.findFragmentByTag(CoversDialog::class.java.simpleName) != null

    @Test
    fun searchThroughTheReplacementShowsItsCoversAndChoosingOneStoresItForTheTrack() {
        val dialog = openCovers()
        // The search field starts with the artist alone, not the album.
        assertEquals("Artist A", dialog.view!!.findViewById<EditText>(R.id.editNewPlaylist).text.toString())
        val grid = dialog.view!!.findViewById<GridLayout>(R.id.grid)
        // The search results arrive asynchronously, so the grid is empty until they are added.
        LibraryFixture.waitFor { grid.childCount > 0 }
        val covers = DialogsFixture.views(grid, SimpleDraweeView::class.java)
        // Only the two "Artist A - Album X" files match, so "Other - Thing" yields no cell.
        assertEquals(2, covers.size)
        // Robolectric leaves a dialog's window hidden, so the covers are told they are shown: a cover can be
        // chosen once its image has loaded.
        covers.forEach { it.onVisibilityAggregated(true) }
        // Click listeners are attached only once the images have loaded, so clicking earlier would
        // do nothing.
        LibraryFixture.waitFor { covers.all { it.hasOnClickListeners() } }

        covers[1].performClick()   // the 800 px red one, after "(2)" by name
        // Choosing a cover dismisses the dialog, which marks the end of the choice.
        LibraryFixture.waitFor { !isOpen() }

        // The track's cover URL is a file URI pointing at the stored copy.
        val stored = File(URI(track().getCoverUrlSync()))
        val image = ImageIO.read(stored)
        assertEquals(600, image.width)   // made at the "coversize" setting by the server
        // At 600 px the centre is (300, 300). Red above 200 and blue below 60 tell the red cover
        // from the blue one after rescaling.
        val pixel = Color(image.getRGB(300, 300))
        assertTrue("$pixel", pixel.red > 200 && pixel.blue < 60)
        // CoverDb keeps the server's original image under its URL, with the spaces encoded as %20.
        assertTrue(CoverDb.getInstance().getImageData(BuildConfig.COVERS_BASE_URL + "img/Artist%20A%20-%20Album%20X.png") != null)
        // The artwork is written into the WAV after the dialog closes, so the test waits for it.
        // It then checks that the embedded bytes are exactly the stored file.
        LibraryFixture.waitFor { AudioFileIO.read(music.resolve("one.wav")).tag.firstArtwork != null }
        assertArrayEquals(stored.readBytes(), AudioFileIO.read(music.resolve("one.wav")).tag.firstArtwork.binaryData)
    }

    @Test
    fun aQueryTheServerHasNothingForShowsNoSimilarCovers() {
        val dialog = openCovers()
        val search = dialog.view!!.findViewById<EditText>(R.id.editNewPlaylist)
        // No file on the server matches this text, so the search can only come back empty.
        search.setText("Nobody Here")
        // Sends the keyboard's search action, as pressing the search key would, which starts a new
        // search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Yields null until the error view has been added to the dialog, which is what the wait
        // below relies on.
        val title = { dialog.view!!.findViewById<TextView>(R.id.errorViewTextTitle)?.text?.toString() }
        LibraryFixture.waitFor { title() != null }

        assertEquals(activity.getString(R.string.no_similar_covers_title), title())
        assertEquals(0, dialog.view!!.findViewById<GridLayout>(R.id.grid).childCount)
    }

    @Test
    fun removingTheCoverHidesEvenAnImageBesideTheTrack() {
        // An image beside the track in its folder gives the track a cover of its own, checked two
        // lines below.
        png(music.resolve("folder.png"), 100, Color.GREEN)
        val dialog = openCovers()
        assertTrue(track().getCoverUrlSync() != null)

        dialog.view!!.findViewById<View>(R.id.deleteImage).performClick()
        // Runs the pending main-looper work that the removal posts.
        LibraryFixture.idle()

        // The cover is gone even though folder.png is still on disk.
        assertNull(track().getCoverUrlSync())
    }

    @Test
    fun theAutomaticCoverIsTheServersBestMatchAndATrackWithoutOneIsMarked() {
        // No dialog is opened here: CoverLoadTask is called directly after the same setup.
        LibraryFixture.chooseScanFolder(music)
        LibraryFixture.scanNow()
        activity = LibraryFixture.startMain()

        // Runs the task on the test thread. The !! fails the test if no image comes back.
        val found = CoverLoadTask(track()).call()!!
        assertEquals(600, ImageIO.read(File(found.imageCachedPath)).width)
        // Only the path parts of the two URIs are compared.
        assertEquals(File(found.imageCachedPath).toURI().path, URI(track().getCoverUrlSync()).path)

        // The server has no file for this artist, and the rescan adds this track beside the first.
        wav(music.resolve("two.wav"), 2, tags("Song B", "Nobody", "Nothing", "Rock"))
        LibraryFixture.scanNow()
        val unknown = playlistDB().allPlaylistTracks.first { it.artist2 == "Nobody" }
        // Only IOException counts as the expected failure. A normal return reaches the
        // AssertionError, and any other exception escapes the test.
        try {
            CoverLoadTask(unknown).call()
            throw AssertionError("a track the server has no cover for must fail")
        } catch (e: IOException) {
        }
        val key = IdentifierBuilder.audioIdentifiers(unknown, true).first()
        // After the failure, the images table marks the track with no_media_path instead of
        // leaving it without an entry.
        assertEquals(PlayerDbHelper.no_media_path, AppHolder.getInstance().findImageByIdentifier(key)!!.imageCachedPath)
    }
}
