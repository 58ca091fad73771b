/*
 * Reads a CUE sheet into ordered tag maps, lets callers read and change per-track or album tags,
 * and writes the whole sheet back to disk. Parsing runs once, from the constructor. It first tries
 * automatic encoding detection and, if that fails, retries with a fallback encoding; the result is
 * kept only if a referenced audio file exists next to the sheet. Lines seen before the first FILE
 * key go to the global map. Each TRACK line is kept in its own new-tags map, and the lines after
 * it go into that track's old-tags map. Setters change these maps, and saveTags rebuilds the text
 * from them: global tags, then each track's new tags followed by its old tags.
 */
package io.landaria.player.Helpers

import android.util.SparseArray
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Utils.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

class CueManager private constructor(
   cuePath: String,
   encodingOnFail: String?
) {

   private val cueFile = File(cuePath)
   private val globalTags = LinkedHashMap<String, String>()
   /**
    * Keyed by track number; each map holds only that track's TRACK line, so rebuilding the text
    * puts the TRACK line first.
    */
   private val trackNewTags = SparseArray<LinkedHashMap<String, String>>()
   /**
    * Holds the tags that follow each TRACK line, or tags set later whose key the track already
    * had.
    */
   private val trackOldTags = SparseArray<LinkedHashMap<String, String>>()
   private var valid = false

   init {
      try {
         if (cueFile.canRead()) {
            valid = parseFile(null)
            // A failed first pass has already cleared every map, so the retry starts from empty.
            if (!valid && encodingOnFail != null) {
               valid = parseFile(encodingOnFail)
            }
         }
      } catch (e: Exception) {
         AppLogger.error("Error during parse cue file", e)
      }
   }

   // Trims double quotes from both ends of the string
   private fun stripQuotes(s: String): String {
      var from = 0
      var to = s.length - 1
      var da = from <= to
      var phase = 0
      while (da) {
         val c = if (phase == 0) from else to
         val ch = s[c] == '\"'
         if (phase == 0) {
            if (!ch) {
               phase = 1
            } else {
               from++
               da = from <= to
            }
         } else if (ch) {
            to--
            da = from <= to
         } else {
            da = false
         }
      }
      return s.substring(from, to + 1)
   }


   /**
    * Yields null when nothing is left after stripping, so a value of only quotes reads as absent.
    */
   private fun unquote(s: String): String? = stripQuotes(s).takeIf(String::isNotEmpty)

   /**
    * A quote is added only on a side that lacks one. An empty s gives a pair of quotes.
    */
   private fun formatValue(s: String) = StringBuilder().apply {
      if (s.firstOrNull() != '\"') append('"')
      append(s)
      if (s.lastOrNull() != '\"') append('"')
   }.toString()

   private fun setTrackTag(track: Int, key: String, value: String) {
      // A value that is blank once quotes are stripped deletes the key from both of the track's
      // maps.
      if (stripQuotes(value).isBlank()) {
         trackOldTags[track].remove(key)
         trackNewTags[track].remove(key)
         return
      }

      // An existing key is overwritten in place, keeping its position; a new key goes to the
      // new-tags map and is written right after the TRACK line.
      if (trackOldTags[track].containsKey(key)) {
         trackOldTags[track][key] = value
         return
      }

      trackNewTags[track][key] = value
   }

   private fun setGlobalTag(key: String, value: String) {
      if (stripQuotes(value).isBlank()) {
         globalTags.remove(key)
         return
      }

      globalTags[key] = value
   }

   /**
    * The track's own value wins over the album-wide one.
    */
   private fun getTagValue(track: Int, key: String): String? = (trackOldTags[track][key]
      ?: globalTags[key])?.let(::unquote)

   private fun setTagValue(track: Int, value: String, key: String) {
      // Comparison is against the unquoted value, so setting the same text again leaves the maps
      // and their order unchanged.
      if (getTagValue(track, key) != value) {
         // Before a track gets its own value, a global value is pushed down to every track that
         // lacks its own, so the other tracks keep what they showed before.
         val globalCommentTag = globalTags[key]
         if (globalCommentTag != null) {
            globalTags.remove(key)
            for (i in 0 until trackNewTags.size()) {
               val newTrack = trackNewTags.keyAt(i)
               if (!trackOldTags[newTrack].containsKey(key)) {
                  setTrackTag(newTrack, key, globalCommentTag)
               }
            }
         }

         // Comment and lyrics values are stored unquoted because buildCueText quotes each line of
         // them separately.
         setTrackTag(track, key, if (!key.isCommentKey) formatValue(value) else value)
      }
   }

   private val String.isCommentKey: Boolean
      get() = this.startsWith("REM COMMENT") || this.startsWith("REM LYRICS")

   private fun hasMatchingFile(): Boolean {
      if (!globalTags.containsKey("FILE") || trackNewTags.size() == 0) {
         return false
      }

      // The sheet counts only if the global FILE, or some track's FILE, resolves to a file in the
      // sheet's own directory.
      val cueDirPath = FileUtils.getParentPath(cueFile.path) ?: return false

      fun checkFile(value: String?) = value != null && PlaylistParser.findFile(cueDirPath, value) != null

      if (checkFile(PlaylistParser.extractFileName(globalTags["FILE"]))) {
         return true
      }

      for (i in 0 until trackOldTags.size()) {
         val fileValue = trackOldTags.valueAt(i)["FILE"]
         if (checkFile(PlaylistParser.extractFileName(fileValue))) {
            return true
         }
      }

      return false
   }

   private fun clearTags() {
      globalTags.clear()
      trackNewTags.clear()
      trackOldTags.clear()
   }

   private fun parseFile(encoding: String?): Boolean {
      var reader: BufferedReader? = null
      return try {
         reader = when {
            encoding != null -> BufferedReader(
               InputStreamReader(
                  FileInputStream(cueFile),
                  encoding
               ), 8192
            )
            // With no explicit encoding, a UTF-16 check comes first; otherwise the platform
            // default charset is used.
            PlaylistParser.isUtf16(cueFile) -> BufferedReader(
               InputStreamReader(
                  FileInputStream(cueFile),
                  "UTF-16"
               ), 8192
            )
            else -> BufferedReader(InputStreamReader(FileInputStream(cueFile)), 8192)
         }

         var string: String? = reader.readLine().trim()
         var trackTags: LinkedHashMap<String, String>? = null
         var isFirstFile = true
         while (string != null) {
            // Empty lines are skipped.
            if (string.isEmpty()) {
               string = reader.readLine()?.trim()
               continue
            }
            // The key and value split at the first space-quote, or else at the last space. TRACK
            // 01 AUDIO gives key TRACK 01, value AUDIO and track 1. Any other line with no space
            // rejects the whole file.
            var index = string.indexOf(" \"")
            if (index == -1) {
               index = string.lastIndexOf(" ")
            }
            if (index == -1) {
               return false
            }
            val key = string.substring(0, index).trim()
            val value = string.substring(index).trim()
            if (value.isNotEmpty()) {
               // Everything up to and including the first FILE line is album-wide; a later FILE
               // line is stored under the current track.
               if (isFirstFile) {
                  globalTags[key] = value
                  if (key.startsWith("FILE")) {
                     isFirstFile = false
                  }
               } else if (key.startsWith("TRACK")) {
                  index = key.lastIndexOf(" ")
                  if (index == -1) {
                     return false
                  }
                  // The number is taken from the last word of the key, so TRACK 01 gives 1; text
                  // that is not a number throws and the parse returns false.
                  val track = key.substring(index + 1).toInt()
                  trackTags = LinkedHashMap()
                  trackNewTags.put(track, trackTags)
                  trackTags[key] = value
                  trackTags = LinkedHashMap()
                  trackOldTags.put(track, trackTags)
               } else if (key.isCommentKey) {
                  // Repeated comment or lyrics lines for one track are joined with newlines, so
                  // multi-line text survives one quoted line per row.
                  if (trackTags!!.containsKey(key)) {
                     trackTags[key] = trackTags[key] + "\n" + stripQuotes(value)
                  } else {
                     trackTags[key] = stripQuotes(value)
                  }
               } else {
                  trackTags!![key] = value
               }
            }
            string = reader.readLine()?.trim()
         }
         val result = hasMatchingFile()
         if (!result) {
            // A rejected parse leaves no partial tags behind for the retry with the other
            // encoding.
            clearTags()
         }
         result
      } catch (e: Exception) {
         AppLogger.error("Error during parse cue file", e)
         false
      } finally {
         try {
            reader?.close()
         } catch (ig: java.io.IOException) {
         }
      }
   }

   private fun buildCueText(): String = StringBuilder().apply {
      fun StringBuilder.addTrackTag(key: String, value: String) {
         // Lines inside a track block, other than TRACK and FILE, are indented two spaces.
         if (!key.startsWith("TRACK") && !key.startsWith("FILE")) {
            append("  ")
         }
         append(key)
         append(" ")
         append(value)
         appendLine()
      }

      fun addTag(key: String, value: String, isTrack: Boolean) {
         fun ifTrack(key: String, value: String) = if (isTrack)
            addTrackTag(key, value)
         else {
            append(key)
            append(" ")
            append(value)
            appendLine()
         }
         if (key.isCommentKey) {
            // Each stored line of a comment or lyrics value is written as its own quoted entry
            // under the same key, mirroring how parseFile joins them.
            value.split('\n').forEach { ifTrack(key, it.formatValue) }
            return
         }

         ifTrack(key, value)
      }

      globalTags.forEach { addTag(it.key, it.value, false) }

      // Tracks are emitted in ascending track-number order, since SparseArray keeps its keys
      // sorted.
      for (i in 0 until trackNewTags.size()) {
         val track = trackNewTags.keyAt(i)
         trackNewTags[track].forEach { addTag(it.key, it.value, true) }
         trackOldTags[track].forEach { addTag(it.key, it.value, true) }
      }
   }.toString()

   private val String.formatValue get() = formatValue(this)

   private fun saveTags() {
      try {
         val cueFilePath = cueFile.path
         val sdCardPath = NeoFile.findSdCardRoot(cueFilePath)
         // A sheet on removable storage is edited through a cache copy: the original is copied
         // out, the copy is overwritten with the new text, and then it is copied back.
         if (sdCardPath != null) {
            val original = NeoFile.newInstanceCheckSdcard(cueFile)
            val cache = NeoFile.getCacheFile(FileUtils.getFileName(cueFilePath))
            check(NeoFile.copyFile(original, cache)) { "Failed to copy file from Sdcard" }
            FileOutputStream(cache).use {
               // toByteArray writes UTF-8, whatever encoding the sheet was read in.
               val copy = buildCueText().toByteArray()
               it.write(copy)
            }
            val result = NeoFile.copyFile(cache, original)
            // The cache copy is deleted before the copy-back result is checked, so it is removed
            // even when that copy fails.
            cache.delete()
            check(result) { "Failed to copy file to Sdcard" }
         } else {
            FileOutputStream(cueFile).use { it.write(buildCueText().toByteArray()) }
         }
      } catch (e: Exception) {
         AppLogger.error("Error during save tag in cue file", e)
      }
   }

   /**
    * The album name is the global TITLE, while a track's title is the TITLE in its own block.
    */
   private fun setAlbum(s: String) = setGlobalTag("TITLE", s.formatValue)

   private fun setTitle(track: Int, s: String) = setTrackTag(track, "TITLE", s.formatValue)

   val title get():String? = globalTags["TITLE"]?.let(::unquote)

   fun getComment(track: Int) = getTagValue(track, "REM COMMENT")

   fun updateLyrics(track:Int,lyrics:String) {
      setLyrics(track,lyrics)
      saveTags()
   }

   fun updateTags(
      track: Int, title: String,
      artist: String, album: String,
      genre: String, comment: String,
      year: String
   ) {
      // Each setter only changes the in-memory maps; a single saveTags at the end writes them all.
      setGenre(track, genre)
      setTitle(track, title)
      setPerformer(track, artist)
      setAlbum(album)
      setComment(track, comment)
      setDate(track, year)
      saveTags()
   }

   fun getDate(track: Int) = getTagValue(track, "REM DATE")

   fun getGenre(track: Int) = getTagValue(track, "REM GENRE")

   fun getLyrics(track: Int) = getTagValue(track, "REM LYRICS")

   fun getPerformer(track: Int) = getTagValue(track, "PERFORMER")

   fun getTrackTitle(track: Int) = trackOldTags[track]["TITLE"]?.let(::unquote)

   private fun setComment(track: Int, s: String) = setTagValue(track, s, "REM COMMENT")

   private fun setDate(track: Int, s: String) = setTagValue(track, s, "REM DATE")

   private fun setGenre(track: Int, s: String) = setTagValue(track, s, "REM GENRE")

   private fun setLyrics(track: Int, s: String) = setTagValue(track, s, "REM LYRICS")

   private fun setPerformer(track: Int, s: String) = setTagValue(track, s, "PERFORMER")

   companion object Factory {
      // The fallback encoding is the user's preference or, failing that, the parser's default; a
      // sheet that fails both passes gives null.
      fun open(
         cuePath: String,
         encodingOnFail: String = PrefFragment.getEncoding(App.preferences)
            ?: PlaylistParser.getDefaultEncoding()
      ): CueManager? {
         val cue = CueManager(cuePath, encodingOnFail)
         return if (!cue.valid) null else cue
      }
   }
}
