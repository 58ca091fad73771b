/*
 * Tests the tag editor that is opened from an album's menu. Each test writes WAV files, or a WAV
 * with a cue sheet, into a temporary music folder before openTags scans it, starts the app and
 * opens the dialog on the first album. openTags waits until the fields are filled. save clicks
 * save and waits until the dialog is gone. The results are then read back from the file tags, from
 * the library rows through dbTracks, and from the cue sheet.
 */
package io.landaria.player.Dialogs

import android.view.View
import android.widget.EditText
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.LibraryFixture
import io.landaria.player.Tasks.LibraryFixture.dbTracks
import io.landaria.player.Tasks.LibraryFixture.tags
import io.landaria.player.Tasks.LibraryFixture.wav
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The tag editor opened from an album's menu ("Edit tags") writes the fields to the files and the library. */
@RunWith(RobolectricTestRunner::class)
class TagsDialogTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy, so newFolder is called during the test, after the rule has created the temporary
     * folder. A plain initializer would run when the class is constructed, before the rule.
     */
    private val music by lazy { tmp.newFolder("Music") }

    /**
     * The library is shared state, so it is cleared after each test.
     */
    @After
    fun clear() = LibraryFixture.clearLibrary()

    /** Scans the music folder, starts the app and opens the tag editor of the first album. */
    private fun openTags(): TagsDialog {
        LibraryFixture.chooseScanFolder(music)
        LibraryFixture.scanNow()
        val activity = LibraryFixture.startMain()
        DialogsFixture.pickFromMenu(activity, LibraryFixture.open(activity, R.id.item_local_albums), 0, R.id.menuEdit)
        val dialog = activity.supportFragmentManager.findFragmentByTag(TagsDialog::class.java.simpleName) as TagsDialog
        // The dialog fills its fields asynchronously. A non-empty artist field shows the loading
        // is done.
        LibraryFixture.waitFor { field(dialog, R.id.editArtist).text.isNotEmpty() }
        return dialog
    }

    private fun field(dialog: TagsDialog, id: Int) = dialog.view!!.findViewById<EditText>(id)

    private fun save(dialog: TagsDialog) {
        val activity = dialog.activity as MainActivity
        dialog.view!!.findViewById<View>(R.id.buttonSave).performClick()
        // The dialog dismisses itself once the files are written, which is what this waits for.
        LibraryFixture.waitFor { activity.supportFragmentManager.findFragmentByTag(TagsDialog::class.java.simpleName) == null }
    }

    /**
     * getFirst returns the first value of the field, or "" when it is missing.
     */
    private fun fileTag(file: File, key: FieldKey): String = AudioFileIO.read(file).tag.getFirst(key)

    @Test
    fun editingTitleAndArtistWritesThemToTheFileAndTheDatabase() {
        val file = wav(music.resolve("one.wav"), 2, tags("Old Title", "Old Artist", "Album X", "Rock"))
        val dialog = openTags()
        assertEquals("Old Title", field(dialog, R.id.editTitle).text.toString())

        field(dialog, R.id.editTitle).setText("New Title")
        field(dialog, R.id.editArtist).setText("New Artist")
        save(dialog)

        assertEquals("New Title|New Artist|Album X", listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM).joinToString("|") { fileTag(file, it) })
        // Each dbTracks row reads title|artist|album|genre.
        assertEquals(listOf("New Title|New Artist|Album X|Rock"), dbTracks())
    }

    @Test
    fun theLyricsButtonOpensTheLyricsOfTheAlbumsFirstTrack() {
        wav(music.resolve("one.wav"), 2, tags("Old Title", "Old Artist", "Album X", "Rock"))
        val dialog = openTags()
        // Checks the button is visible before clicking it.
        dialog.view!!.findViewById<View>(R.id.buttonEditLyrics).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        LibraryFixture.idle()

        // The lyrics dialog is added to the same fragment manager as the tag editor.
        val lyrics = dialog.fragmentManager!!.findFragmentByTag(LyricsDialog::class.java.simpleName) as LyricsDialog
        assertEquals("Old Title", lyrics.arguments!!.getParcelable<AbsAudio>("track")!!.artistName)
    }

    @Test
    fun aHyphenInTheTitleKeepsTheTitleAndTheArtistTag() {
        wav(music.resolve("one.wav"), 2, tags("Re-Run", "Old Artist", "Album X", "Rock"))
        val dialog = openTags()
        // The hyphen is not taken as an "artist - title" separator, so both fields stay as tagged.
        assertEquals("Re-Run|Old Artist", field(dialog, R.id.editTitle).text.toString() + "|" + field(dialog, R.id.editArtist).text)
    }

    @Test
    fun anEmptyTitleTakesTheFileName() {
        // Has no title and no genre tag.
        val file = wav(music.resolve("one.wav"), 2, mapOf(FieldKey.ARTIST to "Old Artist", FieldKey.ALBUM to "Album X"))
        val dialog = openTags()
        assertEquals("", field(dialog, R.id.editTitle).text.toString())

        field(dialog, R.id.editArtist).setText("New Artist")
        save(dialog)

        // The title becomes the file name, extension included. The empty genre leaves the last
        // column of the row blank.
        assertEquals("one.wav", fileTag(file, FieldKey.TITLE))
        assertEquals(listOf("one.wav|New Artist|Album X|"), dbTracks())
    }

    @Test
    fun severalTracksGetTheSharedFieldsAndKeepTheirOwnTitlesAndNumbers() {
        val first = wav(music.resolve("a.wav"), 2, tags("First", "Old Artist", "Album X", "Rock", track = 1))
        val second = wav(music.resolve("b.wav"), 2, tags("Second", "Old Artist", "Album X", "Rock", track = 2))
        val dialog = openTags()
        // With more than one track the title field is hidden, because every track keeps its own
        // title.
        assertEquals(View.GONE, field(dialog, R.id.editTitle).visibility)

        field(dialog, R.id.editArtist).setText("New Artist")
        field(dialog, R.id.editAlbum).setText("Album Y")
        save(dialog)

        // Track numbers 1 and 2 survive the save, alongside the titles.
        assertEquals(listOf("First|New Artist|Album Y|1", "Second|New Artist|Album Y|2"), listOf(first, second).map { f ->
            listOf(FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.TRACK).joinToString("|") { fileTag(f, it) }
        })
        assertEquals(listOf("First|New Artist|Album Y|Rock", "Second|New Artist|Album Y|Rock"), dbTracks())
    }

    @Test
    fun savingRewritesTagsReadWithTheChosenEncodingAsUnicode() {
        // A tag written by a Cyrillic tagger: cp1251 bytes stored as ISO-8859-1 text.
        val cp1251 = String("Привет".toByteArray(charset("Cp1251")), Charsets.ISO_8859_1)
        val file = wav(music.resolve("one.wav"), 2, mapOf(FieldKey.TITLE to cp1251, FieldKey.ARTIST to "Latin", FieldKey.ALBUM to "Album X"))
        // The encoding preference makes the reader decode tag text as cp1251. commit() writes it
        // synchronously, before the dialog reads it.
        App.preferences.edit().putString("encoding", "Russian - Cp1251").commit()
        val dialog = openTags()
        // Shown decoded, which proves the preference took effect.
        assertEquals("Привет", field(dialog, R.id.editTitle).text.toString())

        field(dialog, R.id.editArtist).setText("Артист")
        save(dialog)

        // The title is written back as Unicode even though only the artist was edited.
        assertEquals("Привет|Артист", fileTag(file, FieldKey.TITLE) + "|" + fileTag(file, FieldKey.ARTIST))
    }

    @Test
    fun cueTracksAreEditedInTheirCueSheet() {
        // A WAV file without tags. The cue sheet next to it splits the file into tracks.
        wav(music.resolve("album.wav"), 10)
        val cue = music.resolve("album.cue")
        // Two tracks in one file, starting at 00:00:00 and 00:04:00. Cue times are minutes,
        // seconds and frames, so the second track starts at 4 s.
        cue.writeText("""
            PERFORMER "Band"
            TITLE "Live"
            REM GENRE Rock

            FILE "album.wav" WAVE
              TRACK 01 AUDIO
                TITLE "Intro"
                INDEX 01 00:00:00
              TRACK 02 AUDIO
                TITLE "Outro"
                INDEX 01 00:04:00
        """.trimIndent())
        // The cue tracks form one album, so the dialog edits both of them.
        val dialog = openTags()

        field(dialog, R.id.editGenre).setText("Jazz")
        save(dialog)

        val sheet = cue.readText()
        // The new genre must appear exactly twice, quoted or not. The sheet's text is the failure
        // message.
        assertEquals(sheet, 2, Regex("REM GENRE \"?Jazz").findAll(sheet).count())
        // The library rows take the genre from the rewritten sheet.
        assertEquals(listOf("Intro|Band|Live|Jazz", "Outro|Band|Live|Jazz"), dbTracks())
    }
}
