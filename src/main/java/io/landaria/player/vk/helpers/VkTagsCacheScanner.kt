/*
 * Fills the cached_vk_2 table from audio caches on disk. Each root is walked recursively. A file
 * named ownerId_audioId, with or without an audio extension, gives its ids from the name. Other
 * audio files give them from their tag comment. Tags are read, decrypted with the encoding key
 * from preferences, and inserted through one compiled statement that is reused for every row.
 * doImport prepares that statement before scanning and closes it afterwards. So insertTrack, and
 * the public importTrack, only work while an import is running.
 */
package io.landaria.player.vk.helpers

import android.database.sqlite.SQLiteStatement
import android.text.TextUtils
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.CoverImageTagManager
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Tasks.bindNullable
import io.landaria.player.Utils.FileUtils
import io.landaria.player.vk.data.VkAccount
import java.io.File

class VkTagsCacheScanner(vararg root: String) :
    AbsMainActivity.CacheImporter {

    /**
     * Non-null only between prepareStatement and closeStatement. Outside that window the !! in
     * insertTrack throws.
     */
    private var statement: SQLiteStatement? = null
    private var roots = root
    private val currentUserId = VkAccount.load().userId
    private val tagKey = PrefFragment.getEncoding(App.preferences)

    private fun insertTrack(ownerId: Long, audioId: Long, data: String?, artistTitle: String?,
                            title: String?, duration: Int, bitrate: Int,
                            album: String?) {
        // Rows without a path or a title are dropped silently.
        if (data == null || title == null) {
            return
        }
        // Stored info for this owner and audio pair supplies the hash and type. Otherwise the hash
        // is "u", and the type is 8 for the logged-in user's own tracks and -1 for anyone else's.
        val pair = VkDB.instance.tabVkInfoFileManager.getInfo(ownerId, audioId)
        val userHash: String
        val type: Long
        if (pair != null) {
            userHash = pair.first
            type = pair.second
        } else {
            type = if (currentUserId == ownerId) 8L else -1L
            userHash = "u"
        }

        // The indices follow the column order in prepareStatement: 1 title_vk through 11 album.
        // Index 10 is never rebound here, so the availableToPlay value set once in
        // prepareStatement stays on every row.
        statement!!.bindString(1, userHash)
        statement!!.bindLong(6, type)
        statement!!.bindLong(2, audioId)
        statement!!.bindString(3, data)
        statement!!.bindNullable(4, artistTitle)
        statement!!.bindString(5, title)
        statement!!.bindLong(7, ownerId)
        statement!!.bindLong(8, bitrate.toLong())
        statement!!.bindLong(9, duration.toLong())
        statement!!.bindNullable(11, album)
        statement!!.executeInsert()
    }

    private fun scanDirectory(dirFile: File) {
        if (!dirFile.exists()) return

        //Direct list of the directory's contents.
        val files = dirFile.listFiles() ?: return

        //No files
        if (files.isEmpty()) return

        for (childFile in files) {
            if (childFile.isDirectory) {
                scanDirectory(childFile)
                continue
            }
            val fileName = childFile.name
            val isAudioFile = FileUtils.isAudioFile(fileName)
            // A file with a non-audio extension is skipped. A file with no extension at all may
            // still be a cached track.
            if (!isAudioFile && fileName.indexOf('.') >= 0) continue
            val title = if (isAudioFile) FileUtils.getNameWithoutExtension(fileName) else fileName
            // Cached file names have the form ownerId_audioId
            val split = title.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (split.size == 2) {
                var ownerId: Long
                var audioId: Long

                try {
                    audioId = split[1].toLong()
                    ownerId = split[0].toLong()
                } catch (e: NumberFormatException) {
                    // An audio file whose name looks like ids but isn't numeric can still be
                    // identified from its tag comment.
                    if (isAudioFile) {
                        importFileTags(FileUtils.getCanonicalOrAbsolutePath(childFile))
                    }
                    continue
                }
                importTrack(ownerId, audioId, childFile, childFile)
            } else if (isAudioFile) {
                importFileTags(FileUtils.getCanonicalOrAbsolutePath(childFile))
            }
        }
    }

    private fun importFileTags(path: String) {
        val tagData = TagEncData.load(path)
        // Only files with an artist and a comment can be tracks from this source. The comment
        // carries the ownerId_audioId pair.
        if (tagData.artist.isNullOrEmpty() || TextUtils.isEmpty(tagData.comment)) return
        val split = tagData.comment!!.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (split.size != 2) return //not vk owner tags

        var ownerId: Long
        var audioId: Long
        try {
            audioId = split[1].toLong()
            ownerId = split[0].toLong()
        } catch (e: NumberFormatException) {
            return
        }
        // Decryption happens only after the ids parse, so files that don't belong here are never
        // decrypted.
        tagData.decryptTags(tagKey)
        insertTrack(ownerId, audioId, path, tagData.artist, tagData.title, tagData.duration,
                tagData.bitrate, tagData.album)
    }

    private fun prepareStatement() {
        statement = VkDB.instance.db.compileStatement(
                MediaScanner.buildInsertQuery("cached_vk_2", arrayOf(
                        "title_vk",
                        "audioId",
                        "_data",
                        "artistTitle",
                        "title",
                        "type",
                        "ownerId",
                        "bitrate",
                        "duration",
                        "availableToPlay",
                        "album")))
        // Index 1 is overwritten for every row in insertTrack.
        statement!!.bindString(1, "u")
        statement!!.bindLong(10, 1)
    }

    private fun closeStatement() {
        statement?.close()
        statement = null
    }

    override fun doImport() {
        prepareStatement()
        try {
            for (root in roots)
                scanDirectory(File(root))
        } finally {
            closeStatement()
            App.coverImageTagManager.startScan(1, true, false)
        }
    }

    /**
     * The tags are read from fileForTags, while the row stores fileForDb's path. The directory
     * scan passes the same file for both.
     */
    fun importTrack(ownerId: Long, audioId: Long, fileForTags: File, fileForDb: File) {
        var tagData: TagEncData = TagEncData.load(FileUtils.getCanonicalOrAbsolutePath(fileForTags), false)
        // Tracks without an artist tag are not imported.
        if (TextUtils.isEmpty(tagData.artist)) return
        tagData.decryptTags(tagKey)
        insertTrack(ownerId, audioId, FileUtils.getCanonicalOrAbsolutePath(fileForDb), tagData.artist, tagData.title, tagData.duration,
                tagData.bitrate, tagData.album)
    }
}
