package io.landaria.player.Tasks

import io.landaria.player.Datas.CoverImageData
import io.landaria.player.Datas.LyricsEncData
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PlaylistParser
import io.landaria.player.Utils.FileUtils
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.tag.id3.AbstractID3v2Frame
import org.jaudiotagger.tag.id3.ID3v1Tag
import org.jaudiotagger.tag.id3.valuepair.ImageFormats
import org.jaudiotagger.tag.id3.valuepair.TextEncoding
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jaudiotagger.tag.reference.PictureTypes
import java.io.File
import java.security.MessageDigest

/**
 * Folder scanning and tag reading/writing for local files, done with jaudiotagger and java.io.
 * The statics on MainActivity's companion hand their work on to this object.
 *
 * Text encodings are reported as the scanner expects them: 2 for a tag stored in ISO-8859-1
 * (ID3v1, or an ID3v2 frame marked Latin-1), which the "tags encoding" setting may re-decode;
 * 0 for text stored in Unicode, which is left as it is.
 */
object AudioTags {

    private const val ENCODING_LATIN1 = 2

    init {
        TagOptionSingleton.getInstance().isAndroid = true
    }

    private fun read(path: String): AudioFile? = try {
        // Saved VK tracks are named ownerId_audioId, without an extension: their content tells the format.
        File(path).let { if (it.extension.isEmpty()) AudioFileIO.readMagic(it) else AudioFileIO.read(it) }
    } catch (e: Exception) {
        AppLogger.warn("tags: can't read $path: ${e.message}")
        null
    }

    private fun Tag?.text(key: FieldKey): String? = try {
        this?.getFirst(key)?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    private fun Tag?.encoding(key: FieldKey): Int {
        if (this == null) return 0
        if (this is ID3v1Tag) return ENCODING_LATIN1
        val field = try {
            getFirstField(key)
        } catch (e: Exception) {
            null
        }
        if (field is AbstractID3v2Frame && field.body.textEncoding == TextEncoding.ISO_8859_1) return ENCODING_LATIN1
        return 0
    }

    /**
     * The leading number of a tag like "7/12" or "2001-05-03"; 0 when there is none.
     */
    private fun Tag?.number(key: FieldKey) = text(key)?.trim()?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

    /**
     * Scans the folders for audio files, cue sheets and playlists and reports each to the
     * listener. See [walk] for the meaning of the arguments; the system folders that lesssec asks
     * to leave out come in excluded.
     */
    fun scanFolders(paths: Array<String>, listener: NativeScanListener, lesssec: Boolean, extensions: Array<String>,
                    skipSeconds: Int, excluded: Array<String>, withHidden: Boolean, recursive: Boolean) =
            walk(paths, listener, extensions, skipSeconds, excluded, withHidden, recursive, false)

    /**
     * Like scanFolders, but asks the listener first whether each audio file needs reading again.
     */
    fun rescanFolders(paths: Array<String>, listener: NativeScanListener, lesssec: Boolean, extensions: Array<String>,
                      skipSeconds: Int, excluded: Array<String>, withHidden: Boolean, recursive: Boolean) =
            walk(paths, listener, extensions, skipSeconds, excluded, withHidden, recursive, true)

    /**
     * Walks every path. Folders in [excluded] (system folders and other names of the same storage)
     * are skipped, hidden ones unless [withHidden], and subfolders unless [recursive]. Audio files
     * with one of [extensions] are read and reported unless their length is known and not over
     * [skipSeconds]. Symbolic links are followed once.
     */
    private fun walk(paths: Array<String>, listener: NativeScanListener, extensions: Array<String>, skipSeconds: Int,
                     excluded: Array<String>, withHidden: Boolean, recursive: Boolean, askListener: Boolean) {
        val visited = HashSet<String>()
        val skipped = excluded.map { FileUtils.getCanonicalOrAbsolutePath(File(it)) }.toHashSet()
        val stack = ArrayDeque<File>()
        paths.forEach { stack.add(File(it)) }
        while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            val canonical = FileUtils.getCanonicalOrAbsolutePath(dir)
            if (canonical in skipped || !visited.add(canonical)) continue
            val files = dir.listFiles() ?: continue
            for (file in files) {
                val name = file.name
                if (!withHidden && name.startsWith(".")) continue
                if (file.isDirectory) {
                    if (recursive) stack.add(file)
                    continue
                }
                val parent = dir.path
                val path = file.path
                when {
                    PlaylistParser.isCue(path) -> listener.onGetCue(parent, name)
                    PlaylistParser.isM3u(path) || PlaylistParser.isPls(path) -> listener.onGetPls(parent, name)
                    FileUtils.hasExtension(path, extensions) -> {
                        val modified = (file.lastModified() / 1000).toInt()
                        if (!askListener || listener.needToProcessTrack(parent, name, modified)) {
                            readAudio(file, parent, name, modified, skipSeconds, listener)
                        }
                    }
                }
            }
        }
    }

    private fun readAudio(file: File, parent: String, name: String, modified: Int, skipSeconds: Int, listener: NativeScanListener) {
        val audio = read(file.path)
        val header = audio?.audioHeader
        val duration = header?.trackLength ?: 0
        if (header != null && duration <= skipSeconds) return
        val tag = audio?.tag
        listener.onGetAudio(parent, name,
                tag.text(FieldKey.TITLE) ?: FileUtils.getNameWithoutExtension(name),
                tag.text(FieldKey.ARTIST), tag.text(FieldKey.ALBUM), tag.text(FieldKey.GENRE),
                tag.encoding(FieldKey.TITLE), tag.encoding(FieldKey.ARTIST), tag.encoding(FieldKey.ALBUM),
                tag.encoding(FieldKey.GENRE), tag.number(FieldKey.TRACK), duration,
                header?.bitRateAsNumber?.toInt() ?: 0, modified, tag.number(FieldKey.YEAR))
    }

    /**
     * Track number, year, length in seconds, bitrate in kbit/s and sample rate; zeros for what
     * can't be read.
     */
    fun getAudioInfo(path: String): IntArray {
        val audio = read(path)
        val header = audio?.audioHeader
        return intArrayOf(audio?.tag.number(FieldKey.TRACK), audio?.tag.number(FieldKey.YEAR),
                header?.trackLength ?: 0, header?.bitRateAsNumber?.toInt() ?: 0, header?.sampleRateAsNumber ?: 0)
    }

    /**
     * Fills data with the file's text tags, their encodings, the length and the bitrate. Embedded
     * art is not part of TagEncData, so includeArt changes nothing here.
     */
    fun readTags(path: String, data: TagEncData, includeArt: Boolean) {
        val audio = read(path) ?: return
        val tag = audio.tag
        data.title = tag.text(FieldKey.TITLE)
        data.artist = tag.text(FieldKey.ARTIST)
        data.album = tag.text(FieldKey.ALBUM)
        data.genre = tag.text(FieldKey.GENRE)
        data.comment = tag.text(FieldKey.COMMENT)
        data.encTitle = tag.encoding(FieldKey.TITLE)
        data.encArtist = tag.encoding(FieldKey.ARTIST)
        data.encAlbum = tag.encoding(FieldKey.ALBUM)
        data.encGenre = tag.encoding(FieldKey.GENRE)
        data.encComment = tag.encoding(FieldKey.COMMENT)
        data.duration = audio.audioHeader.trackLength
        data.bitrate = audio.audioHeader.bitRateAsNumber.toInt()
    }

    /**
     * The embedded front cover (else the first picture) and the hash of its bytes; both stay null
     * without one.
     */
    fun fillCoverImageData(path: String, data: CoverImageData) {
        val tag = read(path)?.tag ?: return
        val artwork = try {
            tag.artworkList.firstOrNull { it.pictureType == PictureTypes.DEFAULT_ID } ?: tag.firstArtwork
        } catch (e: Exception) {
            null
        }
        data.imageData = artwork?.binaryData?.takeIf { it.isNotEmpty() } ?: return
        data.imageHash = hashOf(data.imageData!!).toByteArray()
    }

    /**
     * The lyrics tag and its encoding (see the class comment).
     */
    fun fillLyricsData(path: String, data: LyricsEncData) {
        val tag = read(path)?.tag
        data.lyrics = tag.text(FieldKey.LYRICS)
        data.encLyrics = tag.encoding(FieldKey.LYRICS)
    }

    /**
     * Year and track number.
     */
    fun readYearAndTrack(path: String): IntArray {
        val tag = read(path)?.tag
        return intArrayOf(tag.number(FieldKey.YEAR), tag.number(FieldKey.TRACK))
    }

    /**
     * Sets each value on the file's tag (a blank value removes the field) and writes the file.
     * False when the file can't be read or written.
     */
    private fun write(path: String, vararg values: Pair<FieldKey, String?>): Boolean {
        val audio = read(path) ?: return false
        return try {
            val tag = audio.tagOrCreateAndSetDefault
            for ((key, value) in values) {
                if (value.isNullOrBlank()) tag.deleteField(key) else tag.setField(key, value)
            }
            audio.commit()
            true
        } catch (e: Exception) {
            AppLogger.error("tags: can't write $path", e)
            false
        }
    }

    /**
     * Writes the lyrics; an empty text removes them.
     */
    fun writeTags(path: String, lyrics: String) = write(path, FieldKey.LYRICS to lyrics)

    /**
     * Writes the text tags; a year or track of 0 or less removes it.
     */
    fun writeTags(path: String, title: String?, artist: String?, album: String?, genre: String?, comment: String?,
                  year: Int, track: Int) = write(path, FieldKey.TITLE to title, FieldKey.ARTIST to artist,
            FieldKey.ALBUM to album, FieldKey.GENRE to genre, FieldKey.COMMENT to comment,
            FieldKey.YEAR to year.takeIf { it > 0 }?.toString(), FieldKey.TRACK to track.takeIf { it > 0 }?.toString())

    /**
     * Writes title, artist and album, and the id of the source track into the comment.
     */
    fun writeTitleArtistAlbum(path: String, title: String?, artist: String?, album: String?, sourceId: String?) =
            write(path, FieldKey.TITLE to title, FieldKey.ARTIST to artist, FieldKey.ALBUM to album,
                    FieldKey.COMMENT to sourceId)

    /**
     * Puts the image as the file's front cover, replacing the old one; empty data removes the
     * cover.
     */
    fun writeTagCover(path: String, image: ByteArray): Boolean {
        val audio = read(path) ?: return false
        return try {
            val tag = audio.tagOrCreateAndSetDefault
            tag.deleteArtworkField()
            if (image.isNotEmpty()) {
                val artwork = ArtworkFactory.getNew()
                artwork.binaryData = image
                artwork.mimeType = ImageFormats.getMimeTypeForBinarySignature(image)
                artwork.pictureType = PictureTypes.DEFAULT_ID
                tag.setField(artwork)
            }
            audio.commit()
            true
        } catch (e: Exception) {
            AppLogger.error("tags: can't write cover to $path", e)
            false
        }
    }

    /**
     * The MD5 of the data as lower-case hex, used to name cached images.
     */
    fun hashOf(data: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * Makes sure file exists, writing content into it when it has to be created. True when the
     * file is there afterwards.
     */
    fun checkNoMediaFile(content: String, file: File): Boolean {
        if (file.exists()) return true
        return try {
            file.parentFile?.mkdirs()
            file.writeText(content)
            true
        } catch (e: Exception) {
            AppLogger.warn("nomedia: can't create ${file.path}: ${e.message}")
            false
        }
    }

    fun isPlaylistFile(path: String) = FileUtils.isPlaylistFile(path)
}
