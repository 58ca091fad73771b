/*
 * Tests the lyrics dialog against a local lyrics site serving text files from a temporary folder.
 * One file matches the track's artist and title, and one matches nothing. start scans one tagged
 * WAV file and starts the main activity. The site's page never runs here, so answerSearch plays
 * its script. It reads the search the app loads into the web view, fetches the answer from the
 * server, and passes it to the JavaScript bridge. The tests save lyrics and reopen the dialog. The
 * second time, the text must come from the file or the cache tables with no new request.
 */
package io.landaria.player.Dialogs

import android.os.Looper
import android.view.View
import android.widget.EditText
import io.landaria.player.BuildConfig
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.LibraryFixture
import io.landaria.player.Tasks.LibraryFixture.tags
import io.landaria.player.Tasks.LibraryFixture.wav
import io.landaria.player.vk.api.JsBridge
import io.landaria.replacement.LyricsServer
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/**
 * The lyrics of a track, opened from its menu: found through the replacement lyrics site (its folder
 * holds the texts), saved and read back.
 */
@RunWith(RobolectricTestRunner::class)
class LyricsDialogTest {

    /**
     * Gives each test new lyrics and music folders.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: LyricsServer
    private lateinit var music: File
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        val lyrics = tmp.newFolder("lyrics")
        // The file name matches the query "artist - title" that the app sends. The trailing
        // newline does not appear in the text the dialog shows.
        lyrics.resolve("Artist A - Song A1.txt").writeText("First line\nSecond line\n")
        lyrics.resolve("Other - Thing.txt").writeText("Not this one")
        // Retries while the server's port is still taken, as in the cover test.
        server = DialogsFixture.bound { LyricsServer(lyrics) }
        music = tmp.newFolder("Music")
        wav(music.resolve("one.wav"), 2, tags("Song A1", "Artist A", "Album X", "Rock"))
        LibraryFixture.chooseScanFolder(music)
        LibraryFixture.scanNow()
        activity = LibraryFixture.startMain()
        // The site's page runs in a WebView, whose scripts Robolectric doesn't run: the page counts as loaded,
        // and answerSearch below does what its script does.
        activity.geniusWebView.canMakeRequests = true
    }

    @After
    fun stop() {
        server.close()
        LibraryFixture.clearLibrary()
        // Both lyrics tables are emptied, so saved lyrics can't answer the next test's search.
        listOf("lyrics_main", "lyrics_secondary").forEach { AppHolder.getInstance().database.delete(it, null, null) }
    }

    /** Opens "Lyrics" from the menu of the track. */
    private fun openLyrics(): EditText {
        LibraryFixture.open(activity, R.id.item_local_tracks)
        // Row 0 is the only track. The cast assumes the opened page is a list fragment.
        TrackListKit.pickFromRowMenu(LibraryFixture.content(activity) as AbsListFragment<*, *, *>, 0, R.id.itemGetLyrics)
        // Fails if the dialog didn't open. Each call returns the field of a new dialog, which is
        // why the tests reassign text.
        return dialog()!!.view!!.findViewById(R.id.textLyrics)
    }

    /**
     * A nullable cast, so the result is null rather than an exception when no lyrics dialog is
     * shown.
     */
    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("LyricsDialog") as LyricsDialog?

    private fun close() {
        dialog()!!.dismiss()
        LibraryFixture.idle()
    }

    /** What the page's script does with the search the app sends it: asks the site and hands the answer back. */
    private fun answerSearch(): String {
        // The shadow records the URLs loaded into the web view, including the javascript: call
        // that carries the search.
        val web = shadowOf(activity.geniusWebView.webView)
        // the request goes out 10 ms after it is made
        LibraryFixture.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); web.lastLoadedUrl?.startsWith("javascript:") == true }
        val call = web.lastLoadedUrl
        // The query is the first string argument of getLyrics(...). The lazy .*? stops at the
        // first closing quote followed by a comma, which gives "Artist A - Song A1" for this
        // track.
        val query = Regex("getLyrics\\(\"(.*?)\",").find(call)!!.groupValues[1]
        // The fingerprint is the last quoted argument, starting with "getLyrics/". It pairs the
        // answer with the request waiting for it.
        val fingerprint = Regex("\"(getLyrics/[^\"]*)\"\\);").find(call)!!.groupValues[1]
        // Asks the server's search page directly, with the query URL-encoded.
        val answer = URL(BuildConfig.GENIUS_URL + "search?q=" + URLEncoder.encode(query, "UTF-8")).readText()
        (web.getJavascriptInterface("android") as JsBridge).onGetResult(answer, fingerprint)
        return query
    }

    private fun save() {
        // Clears older toasts, so the wait below can only be satisfied by this save.
        ShadowToast.reset()
        dialog()!!.view!!.findViewById<View>(R.id.imageSave).performClick()
        // The "saved" toast is the only sign that the save has finished.
        LibraryFixture.waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.saved) }
    }

    @Test
    fun lyricsFoundAndSavedForATrackAreReadBackFromItsFile() {
        var text = openLyrics()
        assertEquals("Artist A - Song A1", answerSearch())
        LibraryFixture.waitFor { text.text.isNotEmpty() }
        assertEquals("First line\nSecond line", text.text.toString())

        save()
        // Saving writes the lyrics into the WAV file's tag.
        assertEquals("First line\nSecond line", AudioFileIO.read(music.resolve("one.wav")).tag.getFirst(FieldKey.LYRICS))
        close()

        text = openLyrics()
        LibraryFixture.waitFor { text.text.isNotEmpty() }
        assertEquals("First line\nSecond line", text.text.toString())
        // The reopened dialog got its text without queueing any request to the site.
        assertTrue(activity.geniusWebView.currentRequests.isEmpty())
    }

    @Test
    fun lyricsOfATrackWhoseFileIsGoneAreKeptInTheCacheAndReadBack() {
        // The track stays in the library, but the file can't be written. The saved lyrics
        // therefore have to come back from the lyrics tables.
        music.resolve("one.wav").delete()
        var text = openLyrics()
        answerSearch()
        LibraryFixture.waitFor { text.text.isNotEmpty() }

        save()
        close()

        text = openLyrics()
        LibraryFixture.waitFor { text.text.isNotEmpty() }
        assertEquals("First line\nSecond line", text.text.toString())
        assertTrue(activity.geniusWebView.currentRequests.isEmpty())
    }

    @Test
    fun emptyingSavedLyricsRemovesThemFromTheFile() {
        val text = openLyrics()
        answerSearch()
        LibraryFixture.waitFor { text.text.isNotEmpty() }
        save()

        // Saving an empty text is what removes the lyrics.
        text.setText("")
        save()

        // getFirst returns an empty string when the tag has no lyrics field.
        assertEquals("", AudioFileIO.read(music.resolve("one.wav")).tag.getFirst(FieldKey.LYRICS))
    }
}
