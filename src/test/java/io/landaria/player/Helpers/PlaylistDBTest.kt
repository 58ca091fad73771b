package io.landaria.player.Helpers

import io.landaria.player.Tasks.LibraryFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistDBTest {

    @After
    fun clear() = LibraryFixture.clearLibrary()

    private fun children(path: String) = playlistDB().getFolders(path, false).map { "${it.name}=${it.path}" }

    @Test
    fun folderTreeHasOneRootWhereEmptySingleChildChainsCollapse() {
        LibraryFixture.clearLibrary()
        for (path in listOf("/mnt/sdcard/Music/Rock/a.mp3", "/mnt/sdcard/Music/Pop/b.mp3", "/mnt/sdcard/Podcasts/c.mp3",
                "/mnt/sdcard/Podcasts/Old/Deep/d.mp3")) {
            playlistDB().insertTrack(path, path.substringBeforeLast('/'), null, null, null, "t", 1, 1, 0, 0)
        }

        playlistDB().collectFolders()

        // "/", "/mnt" and "/mnt/sdcard" hold no tracks and one folder each: they are one root entry.
        val root = playlistDB().rootFolder
        assertEquals("/mnt/sdcard", root.path)
        assertEquals("/.. /sdcard", root.name)
        playlistDB().db.rawQuery("select count(*) from tablefolders where parent_folder = ''", null).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
        assertEquals(listOf("Music=/mnt/sdcard/Music", "Podcasts=/mnt/sdcard/Podcasts"), children(root.path))
        assertEquals(listOf("Pop=/mnt/sdcard/Music/Pop", "Rock=/mnt/sdcard/Music/Rock"), children("/mnt/sdcard/Music"))
        // An empty folder with a single subfolder is shown as one entry down to the folder with tracks.
        assertEquals(listOf("Old/Deep=/mnt/sdcard/Podcasts/Old/Deep"), children("/mnt/sdcard/Podcasts"))
    }
}
