/*
 * Checks PlaylistParser against playlist files written into a temporary folder. M3u and pls lists
 * resolve to the existing audio files they name. Cue sheets split files into timed LocalAudioCue
 * tracks. Each test builds its audio with LibraryFixture.wav and writes a list beside it. It then
 * compares file names, or each cue track's fields packed into one string by cue, and the library
 * is cleared after every test.
 */
package io.landaria.player.Helpers

import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Tasks.LibraryFixture
import io.landaria.player.Tasks.LibraryFixture.wav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistParserTest {

    /**
     * A fresh folder per test, so each test can reuse folder names such as Lists or Cue.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun clear() = LibraryFixture.clearLibrary()

    private fun names(audios: List<LocalAudio>) = audios.map { File(it.path).name }

    /** A cue track as "title|performer|start-end|file" (LocalAudio keeps the title in artistName, the artist in artist2). */
    private fun cue(audio: LocalAudio) = (audio as LocalAudioCue).let {
        "${it.artistName}|${it.artist2}|${it.timeStart}-${it.timeEnd}|${File(it.path).name}"
    }

    @Test
    fun m3uEntriesResolveRelativeAbsoluteAndFileUrlPathsAndSkipStreamsAndMissingFiles() {
        val dir = tmp.newFolder("Lists")
        val a = wav(dir.resolve("a.wav"), 1)
        val b = wav(tmp.newFolder("Other").resolve("b.wav"), 1)
        wav(dir.resolve("sub/c.wav"), 1)
        val d = wav(dir.resolve("d.wav"), 1)
        val list = dir.resolve("list.m3u8")
        // Each entry is one kind: a path relative to the list's folder, an absolute path, a
        // backslash path whose case differs from the file, a missing file, a stream URL and a file
        // URL; the missing file and the stream are dropped, and the rest keep their order.
        list.writeText("#EXTM3U\n#EXTINF:1,A\na.wav\n${b.path}\nsub\\C.WAV\nmissing.wav\nhttp://radio.example/stream\nfile://${d.path}\n")

        assertEquals(listOf("a.wav", "b.wav", "c.wav", "d.wav"), names(PlaylistParser.parse(list, App.instance)))
        // The relative entry resolves against the list's folder to the very path the fixture
        // wrote.
        assertEquals(a.path, PlaylistParser.parse(list, App.instance)[0].path)
    }

    @Test
    fun plsTakesTheFileEntriesOnly() {
        val dir = tmp.newFolder("Lists")
        wav(dir.resolve("a.wav"), 1)
        wav(dir.resolve("b.wav"), 1)
        val list = dir.resolve("list.pls")
        // Only File keys count, in either case (file3), in the order they appear; Title and
        // NumberOfEntries are ignored and missing.wav is skipped.
        list.writeText("[playlist]\nFile1=b.wav\nTitle1=B\nFile2=missing.wav\nfile3=a.wav\nNumberOfEntries=3\n")

        assertEquals(listOf("b.wav", "a.wav"), names(PlaylistParser.parse(list, App.instance)))
    }

    @Test
    fun cueTracksEndWhereTheNextTrackOfTheSameFileStartsAndCanBeFilteredByFile() {
        val dir = tmp.newFolder("Cue")
        wav(dir.resolve("one.wav"), 10)
        // The sheet names a .wav that was compressed later: the file of the same base name is taken.
        dir.resolve("two.flac").writeBytes(ByteArray(16))
        val sheet = dir.resolve("both.cue")
        sheet.writeText("""
            PERFORMER "Band"
            FILE "one.wav" WAVE
              TRACK 01 AUDIO
                TITLE "First"
                INDEX 01 00:00:00
              TRACK 02 AUDIO
                TITLE "Second"
                PERFORMER Guest Star
                INDEX 00 00:02:00
                INDEX 01 00:03:00
            FILE "two.wav" WAVE
              TRACK 03 AUDIO
                INDEX 01 00:01:00
        """.trimIndent())

        // INDEX times are minutes:seconds:frames, so 00:03:00 starts track 2 at 3 s and ends track
        // 1 there; its INDEX 00 is not taken as the start. The last track of each file ends at 0.
        // Track 3 has no TITLE, so its title is the file name, and it takes the sheet-wide
        // performer Band.
        assertEquals(listOf("First|Band|0-3|one.wav", "Second|Guest Star|3-0|one.wav", "two.flac|Band|1-0|two.flac"),
                PlaylistParser.parseCue(sheet, null, "windows-1252").map { cue(it) })
        // A canonical file path keeps only the tracks of that file.
        assertEquals(listOf("two.flac|Band|1-0|two.flac"),
                PlaylistParser.parseCue(sheet, dir.resolve("two.flac").canonicalPath, "windows-1252").map { cue(it) })
    }

    @Test
    fun cueTextIsReadAsUtf8WhenValidElseInTheGivenCharset() {
        val dir = tmp.newFolder("Cue")
        wav(dir.resolve("a.wav"), 2)
        val body = "FILE \"a.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Песня\"\n    INDEX 01 00:00:00\n"
        val utf8 = dir.resolve("utf8.cue").apply { writeBytes(body.toByteArray(Charsets.UTF_8)) }
        val cp1251 = dir.resolve("cp1251.cue").apply { writeBytes(body.toByteArray(charset("windows-1251"))) }

        assertEquals("Песня", PlaylistParser.parseCue(utf8, null, "windows-1251")[0].artistName)
        // The windows-1251 bytes are not valid UTF-8, so the given charset decodes them.
        assertEquals("Песня", PlaylistParser.parseCue(cp1251, null, "windows-1251")[0].artistName)
    }

    @Test
    fun brokenCueSheetsAreRefusedWithAParseException() {
        val dir = tmp.newFolder("Cue")
        wav(dir.resolve("a.wav"), 2)
        val noFile = dir.resolve("nofile.cue").apply { writeText("TRACK 01 AUDIO\n INDEX 01 00:00:00\n") }
        val noIndex = dir.resolve("noindex.cue").apply { writeText("FILE \"a.wav\" WAVE\n TRACK 01 AUDIO\n TITLE \"X\"\n") }
        val badIndex = dir.resolve("badindex.cue").apply { writeText("FILE \"a.wav\" WAVE\n TRACK 01 AUDIO\n INDEX 01 00:00\n") }
        val empty = dir.resolve("empty.cue").apply { writeText("REM nothing\n") }

        // A TRACK before any FILE, a TRACK without INDEX, an INDEX lacking frames and a sheet with
        // no tracks each fail; the sheet's name labels the case that did not.
        for (sheet in listOf(noFile, noIndex, badIndex, empty)) {
            assertThrows(sheet.name, PlaylistParser.ParseException::class.java) { PlaylistParser.parseCue(sheet, null, "UTF-8") }
        }
    }
}
