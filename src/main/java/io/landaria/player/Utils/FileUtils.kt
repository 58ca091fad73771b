/*
 * Path and file-type helpers for the local player. Audio, image, module and playlist checks all
 * compare the text after the last dot, case-insensitively, against fixed extension lists.
 * getAudioByFile first looks a path up in the playlist database and falls back to reading tags
 * with createLocalAudio. The cache and start-folder helpers read and write values in
 * App.preferences and create folders on storage as a side effect.
 */
package io.landaria.player.Utils

import android.os.Environment
import android.text.TextUtils
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.PlaylistParser
import io.landaria.player.Helpers.playlistDB
import java.io.File
import java.io.IOException

object FileUtils {
    /**
     * Folder name kept as a public constant for callers; nothing in this object reads it.
     */
    val bufferedTracks = "buffered_tracks"

    /* расширения всех поддерживаемых аудиофайлов, вычисляются один раз */
    private val extensions: Array<String> by lazy { getAudioExtensions(false, false) }

    /* расширения mod-файлов */
    private val moduleExtensions = arrayOf(".mo3", ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx")
    /* расширения картинок */
    private val imageExtensions = arrayOf(".jpg", ".jpeg", ".bmp", ".png")

    /**
     * The database is matched on the canonical path, so a symlinked or relative File still finds
     * its stored row.
     */
    fun getAudioByFile(file: File): LocalAudio {
        val path = getCanonicalOrAbsolutePath(file)

        val cursor = playlistDB().db.query("alltracks", PlaylistDB.COLUMNS, "_data = ? ", arrayOf(path), null, null, "_data")
        val track =
                if (cursor.moveToFirst()) {
                    LocalAudio.fromCursor(cursor)
                } else {
                    createLocalAudio(getCanonicalOrAbsolutePath(file))
                }

        // The cursor is closed on both branches before the result is returned.
        cursor.close()
        return track
    }

    /**
     * Adds a separator only when neither side supplies one, e.g. ("a", "b") gives "a/b" and ("a/",
     * "b") gives "a/b".
     */
    fun combinePath(prefix: String, suffix: String): String {
        var hasSeparator = prefix.length > 0 && prefix.get(prefix.length - 1) == File.separatorChar
        if (!hasSeparator) {
            hasSeparator = suffix.length > 0 && suffix.get(0) == File.separatorChar
        }

        val sb = StringBuilder()
        if (hasSeparator) {
            sb.append(prefix)
        } else {
            sb.append(prefix).append(File.separatorChar)
        }

        sb.append(suffix)
        return sb.toString()
    }

    fun ensureCacheFolder(root: String, defaultCacheFolderName: String, keyPrefSaveCache: String): String {
        var root = root

        val df = NeoFile.newInstanceCheckSdcard(root)
        df.file.mkdirs()
        // If the requested root still cannot be created, the Downloads fallback is used and saved
        // under the given preference key, so later calls get the fallback directly.
        if (!df.exists()) {
            val path = getCacheFolder(defaultCacheFolderName)
            File(path).mkdirs() // создадим с вложенностью             // прописываем в настройки
            App.preferences.edit().putString(keyPrefSaveCache, path).apply()
            root = path
        }
        return root
    }

    // папка, из которой начинается локальное прослушивание
    fun getBeginningFolder(createIfMissing: Boolean): String {
        // Defaults to the external storage root when the preference was never set.
        val res = App.preferences.getString("beginningfolder", Environment.getExternalStorageDirectory().path)
        if (createIfMissing) File(res!!).mkdirs()
        return res!!
    }

    fun isAudioFile(trackToTest: String) = hasExtension(trackToTest, extensions)

     fun hasExtension(path: String, formats: Array<String>): Boolean {
         // A path without a dot becomes ".null" here, which matches no entry in any list.
         val ext = "." + getExtension(path)

         return formats.any { it.equals(ext, true) }
     }

    fun getAudioExtensions(skipMp4: Boolean, skipOgg: Boolean): Array<String> {
        val extensions = arrayListOf(".mp1", ".mp2", ".mp3", ".wav", ".aif", ".aiff", ".aifc",
                ".flac", ".alac",
                ".mus", ".kar", ".aac", ".m4a", ".m4b", ".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+", ".opus",
                ".spx")

        extensions.addAll(moduleExtensions)

        // The skip flags let callers drop formats from the list; the cached audio list keeps both.
        if (!skipOgg) {
            extensions.add(".ogg")
            extensions.add(".oga")
        }

        if (!skipMp4) {
            extensions.add(".mp4")
        }

        return extensions.toTypedArray()
    }

    fun createLocalAudio(s: String): LocalAudio {
        val data = TagEncData.load(s)

        val album = data.album

        val artist = data.artist
        // A missing tag title falls back to the file name, and an empty name becomes "<unknown>".
        val title = if (TextUtils.isEmpty(data.title)) getNonEmptyOrUnknown(getFileName(s)) else data.title!!
        val genre = data.genre
        val duration = data.duration
        val bitrate = data.bitrate
        // Zero is passed as the fifth value because the track did not come from a database row.
        return LocalAudio(album, artist, title, s, 0, genre, duration, bitrate)
    }

    fun getCanonicalOrAbsolutePath(file: File): String {
        try {
            // canonicalPath resolves symlinks and can throw IOException; the absolutePath fallback
            // does not touch the disk.
            return file.canonicalPath
        } catch (e: IOException) {
            return file.absolutePath
        }

    }

    val isExternalStorageMounted: Boolean
        get() {
            val storageState = Environment.getExternalStorageState()
            // Read-only media counts as mounted, so callers may only be able to read.
            return Environment.MEDIA_MOUNTED == storageState || Environment.MEDIA_MOUNTED_READ_ONLY == storageState
        }

    /**
     * Collapses runs of '/' into one separator and drops a trailing one unless it is the only
     * character, e.g. "a//b/" gives "a/b" and "/" stays "/".
     */
    fun normalizePath(origPath: String): String {
        val src = origPath.toCharArray()
        val result = CharArray(src.size)

        var nextCharIndex = 0
        var seenChar = false
        for (i in src.indices) {
            val c = src[i]

            if (c == '/') {
                if (seenChar) continue

                result[nextCharIndex++] = File.separatorChar
                seenChar = true
            } else {
                seenChar = false
                result[nextCharIndex++] = c
            }
        }

        if (seenChar && nextCharIndex > 1) {
            --nextCharIndex
        }
        // If the length did not change, nothing was removed, so the original string is returned
        // without copying.
        if (nextCharIndex != result.size) {
            return String(result, 0, nextCharIndex)
        }

        return origPath
    }

    /**
     * Gives "<Downloads>/landaria_<folderName>"; nothing is created here.
     */
    fun getCacheFolder(folderName: String): String {
        val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return combinePath(getCanonicalOrAbsolutePath(downloadsFolder), "landaria_$folderName")
    }

    fun getExtension(path: String): String? {
        val index = path.lastIndexOf('.')
        var extension: String? = null
        if (index != -1) {
            extension = path.substring(index + 1)
        }

        return extension
    }

    fun getFileName(path: String): String {
        var index = path.lastIndexOf(File.separatorChar)
        if (index >= 0) {
            index += 1
            return path.substring(index, path.length)
        }
        return path
    }

    /**
     * Returns null for paths ending in a separator or having none, e.g. "/a/b" gives "/a", "/foo"
     * gives "/", and "foo/" gives null.
     */
    fun getParentPath(path: String): String? {
        var index : Int

        val length = path.length
        var firstInPathIndex = 0

        // Drive-letter handling applies only where the separator is a backslash, so "C:" prefixes
        // are ignored on Android.
        if (File.separatorChar == '\\' && length > 2 && path[1] == ':') {
            firstInPathIndex = 2
        }

        index = path.lastIndexOf(File.separatorChar)
        if (index == -1 && firstInPathIndex > 0) {
            index = 2
        }
        if (index != -1) {
            if (path[length - 1] == File.separatorChar) {
                return null
            }

            return if (path.indexOf(File.separatorChar, 0) == index && path[firstInPathIndex] == File.separatorChar) {
                // leave [C:\]foo as it is
                path.substring(0, index + 1)
            } else path.substring(0, index)
        }

        return null
    }

    fun getNonEmptyOrUnknown(s: String?) = if (TextUtils.isEmpty(s)) "<unknown>" else s!!

    /**
     * True for one to four characters after the last dot, e.g. "x.flac" is true and "x.mpeg4" is
     * false.
     */
    fun isShortExtension(s: String) : Boolean {
        val ext = getExtension(s)
        return ext != null && ext.length < 5
    }

    /**
     * Skips characters up to and including ' ' from both ends, as String.trim does; null, "" and "
     * \t" all count as blank.
     */
    fun isBlank(s: String?): Boolean {
        if (s != null) {
            var startIndex = 0
            var endIndex = s.length - 1
            var startFound = false

            while (startIndex <= endIndex) {
                val index = if (!startFound) startIndex else endIndex
                val match = s[index].toInt() <= ' '.toInt()

                if (!startFound) {
                    if (!match)
                        startFound = true
                    else
                        startIndex += 1
                } else {
                    if (!match) break
                    endIndex -= 1
                }
            }

            if (s.subSequence(startIndex, endIndex + 1).toString().length != 0)
                return false
        }

        return true
    }

    fun isImageFile(path: String): Boolean {
        return hasExtension(path, imageExtensions)
    }

    fun isModuleFile(path: String): Boolean {
        return hasExtension(path, moduleExtensions)
    }

    fun isPlaylistFile(trackToTest: String): Boolean {
        return PlaylistParser.isM3u(trackToTest) || PlaylistParser.isPls(trackToTest)
    }

    /**
     * Cuts at the last dot, so "a.b.mp3" gives "a.b".
     */
    fun getNameWithoutExtension(name: String) = name.substring(0, name.lastIndexOf('.'))
}
