/*
 * Keeps a local SQLite store of VK audio data in several areas: downloaded tracks (cached_vk_2),
 * extra ids that point at an already downloaded file (cached_vk_2_mirror), the current queue
 * (current_vk), per-list positions, news JSON, chunked request responses and playlists. Reads of
 * downloaded tracks go through view_cached_vk_2, which merges both track tables and gives mirror
 * rows negated ids. Insert triggers give every new track row an orderId one above the largest
 * absolute orderId in the view, and an INSTEAD OF trigger sends orderId updates on the view to the
 * right table. Writes build rows with buildValues, and reads turn cursors into VkAudio objects
 * with readAudios. All methods share one lazily opened writable database.
 */
package io.landaria.player.vk.helpers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PlayerDbHelper
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Tasks.bindNullable
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Utils.StringUtils
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.api.model.VkUrlHolder
import io.landaria.player.vk.data.VkAccount

/**
 * Schema version 17. Opening an older file runs onUpgrade, and opening a new file runs onCreate.
 */
class VkDB(context: Context) :
    SQLiteOpenHelper(context, "vk.db", null, 17) {
    /**
     * Opened on first use. That first access is what runs onConfigure and then onCreate or
     * onUpgrade, and every method after it uses this same handle.
     */
    val db by lazy {
        writableDatabase
    }
    /**
     * Built on first access. deleteCachedFile and deleteCachedTracks drop entries from it before
     * they delete database rows.
     */
    val tabVkInfoFileManager by lazy {
        TabVkInfoCache.create()
    }

    /**
     * Reads every queue row in table order. use closes the cursor even if parsing throws.
     */
    fun getCurrentTracks(): List<VkAudio> {
        val cursor = db.query(
            "current_vk",
            null, null, null, null, null, null
        )
        return cursor.use { c -> readAudios(c, false) }
    }

    /**
     * Returns an open cursor over the view, so mirror rows are included. The caller must close it.
     */
    fun getCachedKeys(): Cursor =
        db.query(
            "view_cached_vk_2",
            arrayOf("ownerId", "audioId", "title_vk", "type"),
            null,
            null,
            null, null, null, null
        )

    /**
     * Returns the snapshot that saveFilterAudios last wrote.
     */
    fun getFilterAudios(): ArrayList<VkAudio> {
        val cursor = db.query("audios_for_filter_vk",
                null, null, null, null, null, null)
        return cursor.use { c -> readAudios(c, false) }
    }

    /**
     * Only rows in the base table are checked, not mirror rows. Rows come back until something
     * sets is_read_cover, and resetReadCovers makes all of them come back again.
     */
    fun getUnreadCovers(): ArrayList<VkAudio> {
        val cursor = db.query(
            "cached_vk_2",
            audioColumns,
            "is_read_cover is NULL",
            null,
            null,
            null,
            null
        )
        return cursor.use { c -> readAudios(c, false) }
    }

    /**
     * Returns rows flagged with is_write_cover = 1, which recoverImageCovers sets during upgrade.
     */
    fun getWriteCovers(): ArrayList<VkAudio> {
        val cursor = db.query(
            "cached_vk_2",
            audioColumns,
            "is_write_cover == 1",
            null,
            null,
            null,
            null
        )
        return cursor.use { c -> readAudios(c, false) }
    }

    fun hasCachedTracks(): Boolean {
        // Limit "1" turns this into an existence check, so at most one row is read.
        val cursor = db.query("cached_vk_2", null, null, null, null, null, null, "1")
        val result = cursor.moveToFirst()
        cursor.close()
        return result
    }

    fun resetReadCovers() {
        db.execSQL("UPDATE cached_vk_2 SET is_read_cover = NULL")
    }

    /**
     * field is a column name placed in the projection, and the default gives the file path.
     * Because the lookup goes through the view, a mirror id resolves to the path of the file it
     * shares. Returns null when nothing matches.
     */
    fun getCachedField(audioId: Long, ownerId: Long, field: String = "_data"): String? {
        val c = queryCachedAudio(audioId, ownerId, arrayOf(field), 1)
        return if (c.moveToFirst()) {
            val path = c.getString(0)
            c.close()
            path
        } else {
            c.close()
            null
        }
    }

    /**
     * Returns null without querying when saveToCache(false) is false. Otherwise it returns every
     * view row with the same file path, meaning the downloaded row plus any mirrors of it.
     */
    fun findCachedByAudio(audio: VkAudio): ArrayList<VkAudio>? {
        if (!audio.saveToCache(false)) return null
        val cursor = db.query(
            "view_cached_vk_2",
            audioColumns,
            "_data = ?", arrayOf(audio.path),
            null,
            null,
            null
        )
        return cursor.use { c -> readAudios(c, false) }
    }

    /**
     * Grouping by _data merges a downloaded row and its mirrors into one entry. The SQL sorts by
     * ascending orderId and readAudios(…, true) reads from the end, so orderIds 3, 7, 5 come back
     * as 7, 5, 3, newest insert first.
     */
    fun searchCached(query: String, limit: Int?): ArrayList<VkAudio> {
        val cursor = db.query(
            "view_cached_vk_2",
            audioColumns,
            "title like ? or artistTitle like ?",
            arrayOf("%$query%", "%$query%"),
            "_data", null, "orderId", limit?.toString()
        )
        return cursor.use { c -> readAudios(c, true) }
    }

    /**
     * Builds the WHERE clause by hand. With typeVk 1, 2 and argSearch "x", the args are
     * ["1","2","x"] and the selection is "(type = ? OR type = ? ) AND title_vk = ?". Without
     * argSearch it is just "type = ? OR type = ? ". Results are grouped and ordered as in
     * searchCached.
     */
    fun getCachedByType(argSearch: String?, vararg typeVk: Int): ArrayList<VkAudio> {
        val sb = StringBuilder()
        // There is one slot per type, plus a last slot for the search text when it is present.
        val args = arrayOfNulls<String>(typeVk.size + (if (argSearch == null) 0 else 1))
        if (argSearch != null) sb.append("(")
        typeVk.forEachIndexed { index, i ->
            args[index] = "$i"
            if (index != typeVk.size - 1) sb.append("type").append(" = ? OR ")
            else sb.append("type").append(" = ? ")
        }
        if (argSearch != null) {
            args[typeVk.size] = argSearch
            sb.append(") AND ").append("title_vk").append(" = ?")
        }
        val cursor = db.query(
            "view_cached_vk_2",
            audioColumns,
            sb.toString(),
            args,
            "_data", null, "orderId"
        )
        return cursor.use {
            readAudios(it, true)
        }
    }

    /**
     * Rows for the same type and owner pile up unless isClear removes them first, and getNewsList
     * returns all of them oldest first. The delete and the insert share one transaction, so
     * readers never see the cleared state alone.
     */
    fun addNews(type: Int, ownerId: Long, items: String, isClear: Boolean) {
        db.beginTransaction()
        if (isClear) {
            deleteNews(type, ownerId)
        }
        val values = ContentValues().apply {
            put("type", type)
            put("ownerId", ownerId)
            put("json_data", items)
        }
        db.insertWithOnConflict("cached_news_vk", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Returns null rather than an empty list when nothing is stored.
     */
    fun getNewsList(type: Int, ownerId: Long): List<String>? {
        val cursor = queryCachedNews(type, ownerId)
        return cursor.use { c ->
            if (c.moveToFirst()) ArrayList<String>().apply {
                do {
                    add(c.getString(0))
                } while (c.moveToNext())
            } else null
        }
    }

    /**
     * Replaces this owner's playlist order and the playlists the owner authored. The ids are
     * Longs, so they go straight into one multi-row INSERT; playlists (1,10) and (2,10) with
     * ownerId 5 give "VALUES(1,10,5),(2,10,5)". An empty list returns early, before anything is
     * deleted.
     */
    fun savePlaylistPositions(ownerId: Long, playlists: List<PlaylistVk>) {
        if (playlists.isEmpty()) return
        val values = StringBuilder()
        values.append("INSERT INTO cached_playlist_vk_positions(playlistId,playlistOwnerId,ownerId) VALUES")
        for (it in playlists) {
            values.append("(${it.id},${it.ownerId},$ownerId)")
            values.append(",")
        }
        // Removes the comma left after the last tuple.
        values.deleteCharAt(values.lastIndex)
        // Opens and commits a transaction only when the caller has none open. Inside an outer
        // transaction the work commits or rolls back with it.
        val needReleaseTransaction = !db.inTransaction()
        if (needReleaseTransaction) db.beginTransactionNonExclusive()
        try {
            val ownerIdStr = arrayOf("$ownerId")
            db.delete("cached_playlist_vk_positions", "ownerId = ?", ownerIdStr)
            // Cached playlists whose playlistOwnerId equals this owner are dropped before being
            // written again, so playlists missing from the new list disappear.
            db.delete("cached_playlist_vk", "playlistOwnerId = ?", ownerIdStr)
            db.execSQL(values.toString())
            insertPlaylists(playlists)
            if (needReleaseTransaction) db.setTransactionSuccessful()
        } finally {
            if (needReleaseTransaction) db.endTransaction()
        }
    }

    /**
     * Ascending id returns rows in the order they were inserted.
     */
    private fun queryCachedNews(type: Int, ownerId: Long, limit: Int? = null): Cursor {
        return db.query(
            "cached_news_vk",
            arrayOf("json_data"),
            "type = ? AND ownerId = ?",
            arrayOf("$type", "$ownerId"),
            null, null, "id ASC", limit?.toString()
        )
    }

    /**
     * Defaults to the shared handle. Any other handle can be passed to clear the table through it
     * instead.
     */
    fun clearCachedPositions(db: SQLiteDatabase = this.db) {
        db.delete("VK_CACHED_POSITIONS", null, null)
    }

    fun savePlaylist(playlistVk: PlaylistVk) {
        insertPlaylists(listOf(playlistVk))
    }

    /**
     * UNIQUE(audioId, ownerId) ON CONFLICT REPLACE deletes any old row and inserts a fresh one.
     * The AFTER INSERT trigger then gives the row a new id and a new, highest orderId, so
     * re-saving a track moves it to the newest position.
     */
    fun saveCachedTrack(audio: VkAudio, positionType: Int, argSearch: String?, path: String) {
        val values = buildValues(audio).apply {
            put("_data", path)
            put("type", positionType)
            put("title_vk", argSearch)
        }
        db.insertWithOnConflict("cached_vk_2", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Goes through the view, so ids held only by mirror rows also match.
     */
    private fun queryCachedAudio(
        audioId: Long,
        ownerId: Long,
        columns: Array<String> = arrayOf("_data"),
        limit: Int? = null
    ): Cursor {
        return db.query(
            "view_cached_vk_2",
            columns,
            "audioId = ? AND ownerId = ?",
            arrayOf("$audioId", "$ownerId"), null, null, null, limit?.toString()
        )
    }

    /**
     * Selection args cannot be null, so a missing artist is sent as the text "null". That matches
     * only rows whose artistTitle holds that text, not SQL NULL. Only the base table is searched.
     */
    private fun queryCachedByTitle(artistTitle: String?, title: String, duration: Int, columns: Array<String>, limit: Int?): Cursor {
        return db.query(
            "cached_vk_2",
            columns,
            "artistTitle = ? AND title = ? AND duration = ?",
            arrayOf(artistTitle ?: "null", title, "$duration"), null, null, null, limit?.toString()
        )
    }

    /**
     * Swaps the orderId of two tracks. The audioId column holds durationMs (see buildValues), so
     * durationMs is bound as the audioId. Nothing changes unless exactly two view rows match.
     */
    fun swapOrder(firstAudio: VkAudio, secondAudio: VkAudio) {
        val cursor = db.query(
            "view_cached_vk_2",
            arrayOf("id", "audioId", "ownerId", "orderId"),
            "(audioId = ? AND ownerId = ?) OR (audioId = ? AND ownerId = ?)",
            arrayOf(
                firstAudio.durationMs.toString(), firstAudio.ownerId.toString(),
                secondAudio.durationMs.toString(), secondAudio.ownerId.toString()
            ),
            null, null, null
        )
        // Also covers the case where both audios point to the same row, or where extra rows match.
        if (!cursor.moveToFirst() || cursor.count != 2) {
            cursor.close()
            return
        }
        // The query has no ORDER BY, so the code checks whether the first cursor row belongs to
        // firstAudio before it reads both ids and orders.
        val inOrder = firstAudio.durationMs == cursor.getLong(1) && firstAudio.ownerId == cursor.getLong(2)
        if (!inOrder) cursor.moveToLast()
        val idFirst = cursor.getLong(0)
        val orderFirst = cursor.getLong(3)
        if (inOrder) cursor.moveToLast()
        else cursor.moveToFirst()
        val idSecond = cursor.getLong(0)
        val orderSecond = cursor.getLong(3)
        cursor.close()
        // The updates go to the view, and the INSTEAD OF trigger routes them by id sign. Example:
        // first is id 4 with orderId 10, second is id -2 with orderId 3. Then mirror row 2 gets
        // orderId 10 and base row 4 gets orderId 3.
        db.execSQL("UPDATE view_cached_vk_2 SET orderId = $orderFirst WHERE id = $idSecond")
        db.execSQL("UPDATE view_cached_vk_2 SET orderId = $orderSecond WHERE id = $idFirst")
    }

    fun clearTable(table: String, db: SQLiteDatabase) {
        db.delete(table, null, null)
    }

    /**
     * Stores a response under its fingerprint in chunks of up to 100000 characters, and
     * getRequestData joins them back in id order. Content shorter than 50 characters is not
     * stored.
     */
    fun saveRequest(fingerprintShort: String, content: String) {
        if (content.length < 50) return
        db.beginTransaction()
        val requestValues = ContentValues().apply {
            put("fingerprint", fingerprintShort)
        }
        // REPLACE on the unique fingerprint gives a repeated fingerprint a fresh row id. The
        // returned row id becomes parent_id for every chunk.
        val parentId = db.insertWithOnConflict(
            "cached_request_vk",
            null,
            requestValues,
            SQLiteDatabase.CONFLICT_REPLACE
        )
        val dataValues = ContentValues().apply {
            put("parent_id", parentId)
        }
        val chunks = StringUtils.splitIntoChunks(content, 100000)
        for (chunk in chunks) {
            dataValues.put("json_data", chunk)
            db.insertWithOnConflict(
                "cached_request_vk_data", null, dataValues, SQLiteDatabase.CONFLICT_REPLACE
            )
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Deletes the downloaded files and their rows for these tracks. durationMs is bound as
     * audioId. For two tracks the selection reads "(audioId = ? AND ownerId = ?) OR (audioId = ?
     * AND ownerId = ?)".
     */
    fun deleteCachedTracks(tracks: List<VkAudio>) {
        // Two arguments per track: larger lists go in batches of 499 to stay under 999 bound arguments.
        if (tracks.size > 499) return tracks.chunked(499).forEach { deleteCachedTracks(it) }
        instance.tabVkInfoFileManager.removeTracks(tracks.map { Pair(it.ownerId, it.audioId) })
        val args = arrayOfNulls<String>(tracks.size * 2)
        val selection = StringBuilder()
        for (i in tracks.indices) {
            val audio = tracks[i]
            val index = i * 2
            args[index] = "${audio.durationMs}"
            args[index + 1] = "${audio.ownerId}"
            selection.append("(")
            selection.append("audioId")
            selection.append(" = ?")
            selection.append(" AND ")
            selection.append("ownerId")
            selection.append(" = ?")
            selection.append(") OR ")
        }
        val length = selection.length
        // An empty list leaves the selection empty, so the method returns here without querying.
        if (length == 0) return
        // drop the trailing " OR "
        selection.delete(length - 4, length)
        // Only base rows are searched for paths. Every base and mirror row holding one of those
        // paths is then removed, so mirrors of a deleted file go too.
        val c = db.query("cached_vk_2", arrayOf("_data"), selection.toString(), args, null, null, null)
        if (c.moveToFirst()) {
            val where = StringBuilder("_data IN (")
            val paths = arrayOfNulls<String>(c.count)
            var i = 0
            do {
                val path = c.getString(0)
                // The file on storage is removed before its row. Each path also becomes one "?" in
                // the IN list.
                NeoFile.newInstanceCheckSdcard(path).delete()
                where.append("?,")
                paths[i] = path
                i++
            } while (c.moveToNext())
            if (where.isNotEmpty()) {
                where.deleteCharAt(where.length - 1).append(")")
                db.delete("cached_vk_2", where.toString(), paths)
                db.delete("cached_vk_2_mirror", where.toString(), paths)
            }
        }
        c.close()
    }

    /**
     * Collects the (audioId, ownerId) pair of every view row, mirrors included, so savePositions
     * can check membership by HashSet lookup instead of running one query per track.
     */
    private fun getCachedUrlHolders(): HashSet<VkUrlHolder> {
        val holders = HashSet<VkUrlHolder>()
        val c = db.query("view_cached_vk_2", arrayOf("audioId", "ownerId"), null, null, null, null, null)
        if (c.moveToFirst()) {
            do {
                holders.add(VkUrlHolder(c.getLong(0), c.getLong(1)))
            } while (c.moveToNext())
        }
        c.close()
        return holders
    }

    // Only tracks that are already cached get a position
    fun savePositions(list: List<VkAudio>, type: Int, titleVk: String?) {
        // A null list title is stored as an empty string. getPositionedTracks maps null to "" the
        // same way, so both sides match.
        val title = titleVk ?: ""
        // The cached set is read before the transaction starts.
        val cached = getCachedUrlHolders()
        db.beginTransactionNonExclusive()
        // The statement is compiled once. Title and type stay bound for every execution, and only
        // audioId and ownerId are bound again per track. UNIQUE(audioId, ownerId, type) ON
        // CONFLICT REPLACE overwrites an earlier position of the same track and type.
        val statement = db.compileStatement(
            MediaScanner.buildInsertQuery("VK_CACHED_POSITIONS", arrayOf("audioId", "title_vk", "type", "ownerId"))
        )
        statement.bindString(2, title)
        statement.bindLong(3, type.toLong())
        for (i in list.indices) {
            val audio = list[i]
            val audioId = audio.durationMs
            if (cached.contains(audio.getUrlHolder())) {
                statement.bindLong(1, audioId)
                statement.bindLong(4, audio.ownerId)
                statement.executeInsert()
            }
        }
        statement.close()
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Deletes rows only; the file stays on storage. Mirror rows for the path go first. The result
     * is true only when a base row was deleted, so a path known only to mirrors returns false.
     */
    fun deleteCachedFile(path: String, ownerId: Long?, audioId: Long): Boolean {
        if (ownerId != null) tabVkInfoFileManager.removeTrack(ownerId, audioId)
        db.delete("cached_vk_2_mirror", "_data = ?", arrayOf(path))
        return db.delete(
            "cached_vk_2",
            "_data = ? ",
            arrayOf(path)
        ) != 0
    }

    fun getCachedAudio(audioId: Long, ownerId: Long): VkAudio? {
        // Reads from the view with the full audioColumns projection and limit 1, so a mirror id
        // also returns the metadata joined from its file.
        val cursor = queryCachedAudio(audioId, ownerId, audioColumns, 1)
        return cursor.use { c ->
            if (c.moveToFirst()) VkAudio.parseFromCursor(c)
            else null
        }
    }

    /**
     * Looks up by durationMs as audioId, matching how buildValues fills that column.
     */
    fun getCachedPath(audio: VkAudio): String? = getCachedField(audio.durationMs, audio.ownerId)

    fun getPositionedTracks(type: Int, titleVk: String?): ArrayList<VkAudio> {
        // Joins saved positions to the view by (audioId, ownerId), so positions whose track is no
        // longer downloaded are left out. Only the listed display columns are returned.
        val raw = "select CACHE.id,CACHE.hash,CACHE.index10Id,CACHE.artistTitle,PS.audioId,CACHE.duration,CACHE.image,CACHE.lyricsId,CACHE.ownerId,CACHE.title,CACHE.bitrate,CACHE.availableToPlay,CACHE.album" +
                " from VK_CACHED_POSITIONS as PS" +
                " inner join view_cached_vk_2 as CACHE on PS.audioId = CACHE.audioId AND PS.ownerId = CACHE.ownerId where PS.type = ? AND PS.title_vk = ?"
        val positionCursor =
            db.rawQuery(raw, arrayOf("$type", titleVk ?: ""))
        return positionCursor.use { c -> readAudios(c, false) }
    }

    /**
     * Deletes every file named in the base table, then drops and recreates both track tables
     * inside a transaction. Dropping a table also drops its insert trigger, so both triggers are
     * created again. The view and its order trigger refer to the tables by name and stay as they
     * are.
     */
    fun clearCache() {
        val cursor = db.query(
            "cached_vk_2",
            arrayOf("_data"),
            null, null,
            null, null, null
        )
        if (cursor.moveToFirst()) {
            do {
                val nf = NeoFile.newInstanceCheckSdcard(cursor.getString(0))
                nf.delete()
            } while (cursor.moveToNext())
        }
        cursor.close()
        db.beginTransaction()
        db.execSQL("DROP TABLE IF EXISTS cached_vk_2")
        db.execSQL("DROP TABLE IF EXISTS cached_vk_2_mirror")
        createCachedTable(db) // cached table
        createMirrorTable(db)
        createCachedTrigger(db)
        createMirrorTrigger(db)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    fun deleteNews(type: Int, ownerId: Long) {
        db.delete(
            "cached_news_vk",
            "type = ? AND ownerId = ?",
            arrayOf("$type", "$ownerId")
        )
    }

    /**
     * Defaults to the shared handle, like clearCachedPositions.
     */
    fun clearCurrentVk(db: SQLiteDatabase = this.db) {
        clearTable("current_vk", db)
    }

    /**
     * Replaces the whole table's contents in one transaction.
     */
    fun saveFilterAudios(list: List<VkAudio>) {
        db.beginTransaction()
        db.delete("audios_for_filter_vk", null, null)
        for (a in list) {
            val values = buildValues(a)
            db.insertWithOnConflict("audios_for_filter_vk", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Returns null when the playlist is unknown or when none of its tracks are downloaded. Tracks
     * come from the view, so the count passed in is the number of downloaded tracks. Covers are
     * stored comma-joined and split back here, so "a,b" becomes ["a","b"].
     */
    fun getPlaylist(playlistId: Long, playlistOwnerId: Long): PlaylistVk? {
        val cursor = db.query(
            "cached_playlist_vk",
            arrayOf(
                "author",
                "covers",
                "title",
                "description",
                "editOrFollowHash",
                "readOnly",
                "isFollowed",
                "objectId",
                "listenCount",
                "accessHash",
                "subtitle"
            ),
            "playlistId = ? AND playlistOwnerId = ?",
            arrayOf(playlistId.toString(), playlistOwnerId.toString()),
            null,
            null,
            null
        )
        return cursor.use { c ->
            if (!c.moveToFirst()) return@use null
            val tracks = getPlaylistTracks(playlistId, playlistOwnerId)
            // A playlist with no downloaded tracks is treated as missing.
            if (tracks.isEmpty()) return@use null
            PlaylistVk(
                c.getString(0),
                c.getString(1).split(","),
                playlistId,
                playlistOwnerId,
                c.getString(2),
                c.getString(3),
                c.getString(4),
                tracks.size,
                c.getInt(5) == 1,
                c.getInt(6) == 1,
                tracks,
                c.getString(7),
                c.getInt(8),
                accessHash = c.getString(9),
                subtitle = c.getString(10)
            )
        }
    }

    /**
     * Writes fresh metadata into the queue and base tables in one transaction. Mirror rows keep
     * only ids, hash and lyricsId, because the view takes their other fields from the base row
     * that shares the file.
     */
    fun updateAudio(audio: VkAudio) {
        db.beginTransactionNonExclusive()
        val values = buildValues(audio)
        db.update(
            "current_vk",
            values,
            "audioId = ? AND ownerId = ?",
            arrayOf(audio.audioId.toString(), audio.ownerId.toString())
        )
        db.update(
            "cached_vk_2",
            values,
            "audioId = ? AND ownerId = ?",
            arrayOf(audio.audioId.toString(), audio.ownerId.toString())
        )
        val mirrorValues = ContentValues().apply {
            put("ownerId", audio.ownerId)
            put("audioId", audio.durationMs)
            put("hash", audio.hash)
            put("lyricsId", audio.lyricsId)
        }
        db.update("cached_vk_2_mirror", mirrorValues, "audioId = ? AND ownerId = ?", arrayOf(audio.audioId.toString(), audio.ownerId.toString()))
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Returns true as soon as one track is in the view. With two tracks the loop writes "(audioId
     * = ? AND ownerId = ?) OR " at i = 0, and then no OR at i = 2, because 2 equals (2 - 1) * 2.
     */
    fun hasAnyCached(audio: List<VkAudio>): Boolean {
        // Only the first 499 tracks are checked, each binding two arguments.
        val audios = if (audio.size > 499) audio.subList(0, 499) else audio
        if (audios.isEmpty()) return false
        val query = StringBuilder()
        val args = arrayOfNulls<String>(audios.size * 2)
        var i = 0
        while (i < args.size) {
            val a = audios[i / 2]
            args[i] = "${a.durationMs}"
            args[i + 1] = "${a.ownerId}"
            query.append("(")
                .append("audioId").append(" = ? AND ")
                .append("ownerId").append(" = ?)")
            if (i != (audios.size - 1) * 2) query.append(" OR ")
            i += 2
        }
        val cursor =
            db.query("view_cached_vk_2", arrayOf("audioId"), query.toString(), args, null, null, null, "1")
        val hasAny = cursor.moveToFirst()
        cursor.close()
        return hasAny
    }

    /**
     * current_vk has no unique key besides id, and buildValues never sets id, so every call adds a
     * new row.
     */
    fun insertCurrent(a: VkAudio) {
        val values = buildValues(a)
        db.insertWithOnConflict("current_vk", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun hasNews(type: Int, ownerId: Long): Boolean {
        val cursor = queryCachedNews(type, ownerId, 1)
        return cursor.use { c -> c.moveToFirst() }
    }

    /**
     * A missing table raises SQLiteException. That is logged and reported as false rather than
     * thrown.
     */
    fun hasCachedAudioById(audioId: Long, ownerId: Long): Boolean {
        var c: Cursor? = null
        try {
            c = queryCachedAudio(audioId, ownerId, limit = 1)
            return c.moveToFirst()
        } catch (e: SQLiteException) {
            AppLogger.error("no such table: cached_vk_2", e)
        } finally {
            c?.close()
        }
        return false
    }

    /**
     * A null or empty search returns every downloaded track. Otherwise title and artist are
     * matched with %text%. Grouping and ordering work as in searchCached.
     */
    fun getAudiosByQuery(argSearch: String?): List<VkAudio> {
        val selection = if (argSearch.isNullOrEmpty()) {
            null
        } else {
            "title like ? or artistTitle like ?"
        }
        val selectionArgs = if (argSearch.isNullOrEmpty()) null else {
            arrayOfNulls<String>(2).apply {
                for (i in 0..1) {
                    this[i] = "%$argSearch%"
                }
            }
        }

        val cursor = db.query("view_cached_vk_2", audioColumns, selection, selectionArgs, "_data", null, "orderId")
        return cursor.use { c -> readAudios(c, true) }
    }

    /**
     * Chunks for the fingerprint are concatenated in id order, which is the order saveRequest
     * inserted them. Returns null when the fingerprint or its chunks are missing.
     */
    fun getRequestData(fingerprintShort: String): String? {
        val cursor = db.rawQuery(
            "SELECT json_data FROM cached_request_vk_data WHERE parent_id = (SELECT id FROM cached_request_vk WHERE fingerprint = ?) ORDER BY id",
            arrayOf(fingerprintShort)
        )
        return cursor.use { c ->
            if (c.moveToFirst()) buildString {
                do {
                    append(c.getString(0))
                } while (c.moveToNext())
            } else null
        }
    }

    /**
     * Loads each saved position through getPlaylist and skips the ones that return null, such as
     * playlists with no downloaded tracks. Returns null rather than an empty list.
     */
    fun getPlaylistPositions(userId: Long): ArrayList<PlaylistVk>? {
        val cursor = db.query(
            "cached_playlist_vk_positions",
            arrayOf("playlistId", "playlistOwnerId"),
            "ownerId = ?",
            arrayOf("$userId"),
            null,
            null,
            null
        )
        return cursor.use { c ->
            val list = ArrayList<PlaylistVk>(c.count)
            if (!c.moveToFirst()) return@use null
            do {
                getPlaylist(c.getLong(0), c.getLong(1))?.let { list.add(it) }
            } while (c.moveToNext())
            if (list.isEmpty()) null else list
        }
    }

    /**
     * A null or empty track list leaves any stored tracks untouched. Otherwise the old list is
     * deleted and one multi-row INSERT writes the new one. UNIQUE ON CONFLICT IGNORE drops
     * repeated tracks.
     */
    private fun savePlaylistTracks(playlistId: Long, playlistOwnerId: Long, tracks: List<VkAudio>?) {
        if (tracks == null || tracks.isEmpty()) return
        db.delete(
            "cached_playlist_vk_audio",
            "playlistId = ? AND playlistOwnerId = ?",
            arrayOf("$playlistId", "$playlistOwnerId")
        )
        val values = StringBuilder()
        values.append("INSERT INTO cached_playlist_vk_audio(playlistId,playlistOwnerId,audioId,ownerId) VALUES")
        for (audio in tracks) {
            values.append("($playlistId,$playlistOwnerId,${audio.audioId},${audio.ownerId})")
            values.append(",")
        }
        values.deleteCharAt(values.lastIndex)
        db.execSQL(values.toString())
    }

    /**
     * Each pair is compared as joined text, so audioId 12 with ownerId -5 becomes "12_-5". Because
     * the outer query reads the view, only downloaded tracks and their mirrors come back.
     */
    private fun getPlaylistTracks(playlistId: Long, playlistOwnerId: Long): ArrayList<VkAudio> {
        val cursor = db.query(
            "view_cached_vk_2", audioColumns,
            "audioId || '_' || ownerId IN ( SELECT audioId || '_' || ownerId FROM cached_playlist_vk_audio " +
                    " WHERE playlistId = ? AND playlistOwnerId = ?)", arrayOf("$playlistId", "$playlistOwnerId"),
            null, null, null
        )
        return cursor.use { c -> readAudios(c, false) }
    }

    /**
     * Adds a mirror row so that this audio's ids resolve to a file already downloaded under other
     * ids. The trigger gives it the next orderId, and UNIQUE(audioId, ownerId) replaces an older
     * mirror row with the same ids.
     */
    private fun insertCacheMirror(
        audio: VkAudio,
        positionTypeStr: String?,
        positionType: Int?,
        path: String,
        lyricsId: Long
    ) {
        val values = ContentValues().apply {
            put("hash", audio.hash)
            // When the audio has a URL hash, the stored row's lyricsId is used instead of the
            // audio's own.
            put("lyricsId", if (!audio.hasUrlHash()) audio.lyricsId else lyricsId)
            put("audioId", audio.audioId)
            put("ownerId", audio.ownerId)
            put("_data", path)
            put("title_vk", positionTypeStr ?: "u")
            // without an explicit type: 8 for the current user's own tracks, -1 otherwise
            put("type", positionType?.toString()
                ?: if (VkAccount.load().userId == audio.ownerId) "8" else "-1")
        }
        db.insert("cached_vk_2_mirror", null, values)
    }

    fun replaceCurrent(list: List<VkAudio>, needClear: Boolean) {
        // An empty list returns before needClear is applied, so the queue keeps its old contents.
        if (list.size == 0) return
        db.beginTransactionNonExclusive()
        if (needClear) clearCurrentVk()
        for (t in list)
            insertCurrent(t)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Finds a base row with the same artist, title and duration in seconds, meaning the same song
     * downloaded under other ids. If needMirror is set, it also records a mirror row for this
     * audio. Returns true on a match even when no mirror is written.
     */
    fun cacheAudio(la: VkAudio, positionTypeStr: String?, positionType: Int?, needMirror: Boolean): Boolean {
        try {
            val cursor: Cursor = queryCachedByTitle(la.artist2, la.artistName, la.durationSec, arrayOf("_data", "lyricsId"), 1)
            return cursor.use { c ->
                if (c.moveToFirst()) {
                    val path = c.getString(0)
                    val lyrics = c.getLong(1)
                    if (needMirror && path != null) { insertCacheMirror(la, positionTypeStr, positionType, path, lyrics) }
                    return@use true
                }
                return@use false
            }
        } catch (e: SQLiteException) {
            AppLogger.error("no such table: cached_vk_2 or cached_vk_2_mirror", e)
        }
        return false
    }

    /**
     * The checks run in order and stop at the first true. refreshFromDb runs only when
     * forCheckOnline is set, then the id lookup in the view runs, and last comes the title match,
     * which may add a mirror row as a side effect.
     */
    fun isAvailableOffline(a: VkAudio, forCheckOnline: Boolean = false, positionTypeStr: String? = null, positionType: Int? = null): Boolean {
        return (forCheckOnline && a.refreshFromDb()) || hasCachedAudioById(a.durationMs, a.ownerId) || cacheAudio(a, positionTypeStr, positionType, true)
    }

    /**
     * Foreign keys are enabled on every connection. Without this, ON DELETE CASCADE in
     * cached_request_vk_data would do nothing.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Creation order matters: the tables come before the view, and the view before the triggers
     * whose bodies query or update it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.beginTransactionNonExclusive()
        createCachedTable(db) // cached table
        createPositionsTable(db)
        createCurrentTable(db) // current table
        createNewsTable(db) // news table
        createMirrorTable(db) // mirror
        createView(db) // view
        createOrderTrigger(db)
        createCachedTrigger(db)
        createMirrorTrigger(db)
        // playlists
        createPlaylistTable(db)
        createPlaylistAudioTable(db)
        createPlaylistPositionsTable(db)
        createRequestTable(db)
        createRequestDataTable(db)
        createRequestTrigger(db)
        // ver 16
        createFilterTable(db)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Each step runs when PlayerDbHelper.isVersionCrossed reports that step's version as crossed.
     * Most steps use IF NOT EXISTS or check for a column, so a table created in an earlier step is
     * not built twice.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 5)) {
            db.execSQL("ALTER TABLE cached_vk_2 ADD COLUMN is_read_cover INTEGER;")
            db.execSQL("ALTER TABLE cached_vk_2 ADD COLUMN is_write_cover INTEGER;")
        }

        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 6)) {
            db.execSQL("ALTER TABLE cached_vk_2 ADD COLUMN album TEXT;")
            db.execSQL("ALTER TABLE current_vk ADD COLUMN album TEXT;")
        } else if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 7)) {
            recoverImageCovers(db)
        }

        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 8)) {
            createNewsTable(db)
        }

        // Version 13 added orderId. The steps below need to know whether each table still lacks
        // it.
        val requiredOrderIdColumn = PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 13)

        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 11)) {
            // IF NOT EXISTS keeps an existing table, which may still lack orderId, so the column
            // is checked before it is added.
            createCachedTable(db)
            if (requiredOrderIdColumn && !hasColumn(db, "cached_vk_2", "orderId")) {
                db.execSQL("ALTER TABLE cached_vk_2 ADD COLUMN orderId INTEGER;")
            }
        } else if (requiredOrderIdColumn) {
            db.execSQL("ALTER TABLE cached_vk_2 ADD COLUMN orderId INTEGER;")
        }

        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 12)) {
            createMirrorTable(db)
        } else if (requiredOrderIdColumn) {
            db.execSQL("ALTER TABLE cached_vk_2_mirror ADD COLUMN orderId INTEGER;")
        }

        // Existing rows get orderId = id in the base table and -id in the mirror table. The view
        // is then rebuilt to expose orderId, and the triggers are created after it.
        if (requiredOrderIdColumn) {
            db.execSQL("UPDATE cached_vk_2 SET orderId = id")
            db.execSQL("UPDATE cached_vk_2_mirror SET orderId = -id")
            db.execSQL("DROP VIEW IF EXISTS view_cached_vk_2;")
            createView(db) // view
            createOrderTrigger(db)
            createCachedTrigger(db)
            createMirrorTrigger(db)
        }

        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 14)) {
            createPlaylistTable(db)
            createPlaylistAudioTable(db)
            createPlaylistPositionsTable(db)
        }

        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 16)) {
            createFilterTable(db)
        }

        // Rebuilds the request cache from scratch, including its size trigger.
        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 17)) {
            db.execSQL("DROP TRIGGER IF EXISTS trigger_cached_request_vk_insert_restrict")
            db.execSQL("DROP TABLE IF EXISTS cached_request_vk")
            createRequestTable(db)
            createRequestDataTable(db)
            createRequestTrigger(db)
        }
    }

    private fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean =
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val nameIndex = c.getColumnIndex("name")
            var found = false
            while (c.moveToNext()) {
                if (c.getString(nameIndex) == column) found = true
            }
            found
        }

    /**
     * For rows without an album, this looks up cover identifiers. If the title cover exists too,
     * the cover cache is refreshed and the path is collected. Otherwise the album identifier is
     * updated. Collected paths get is_write_cover = 1. Any failure, including the
     * NullPointerException thrown for a null identifier, is logged so the upgrade continues.
     */
    private fun recoverImageCovers(db: SQLiteDatabase) {
        val argBuilder = StringBuilder()
        try {
            db.query(
                "cached_vk_2",
                arrayOf("title", "artistTitle", "album", "_data"),
                "album is null OR album = ?",
                arrayOf(""),
                null,
                null,
                null
            ).use {
                if (!it.moveToFirst()) return@use
                do {
                    val t = it.getString(0)
                    val a = it.getString(1)
                    val coverId = IdentifierBuilder.buildIdentifier(a, t, "unknown album", "album_") ?: throw NullPointerException()
                    if (AppHolder.getInstance().hasImagePath(coverId)) {
                        val titleId = IdentifierBuilder.buildIdentifier(a, t, null, "title_") ?: throw NullPointerException()
                        if (AppHolder.getInstance().hasImagePath(titleId)) {
                            CoverUtils.updateCoverCache(coverId, force = true)
                            val path = it.getString(3)
                            if (path != null) {
                                // Paths go into the SQL text as quoted literals with single quotes
                                // doubled, so it's.mp3 becomes 'it''s.mp3'. The result looks like
                                // ('a','b').
                                argBuilder.append(if (argBuilder.isNotEmpty()) ',' else '(')
                                    .append("'${path.replace("'", "''")}'")
                            }
                        } else {
                            val album = it.getString(2)
                            val albumId = if (album.isNullOrEmpty()) titleId else IdentifierBuilder.identifiers(a, t, album, true).first()
                            AppHolder.getInstance().updateIdentifier(coverId, albumId)
                        }
                    }
                } while (it.moveToNext())
            }
            if (argBuilder.isNotEmpty()) {
                argBuilder.append(')')
                val values = ContentValues().apply { put("is_write_cover", 1) }
                db.update("cached_vk_2", values, "_data IN $argBuilder", null)
            }
        } catch (e: Exception) {
            AppLogger.error("Error during recover image", e)
        }
    }

    /**
     * Writes or replaces each playlist row, then rewrites its track list. A caller's open
     * transaction is joined, the same way savePlaylistPositions does it.
     */
    private fun insertPlaylists(playlists: List<PlaylistVk>) {
        val needReleaseTransaction = !db.inTransaction()
        if (needReleaseTransaction) db.beginTransactionNonExclusive()
        try {
            val op = db.compileStatement(
                MediaScanner.buildInsertQuery(
                    "cached_playlist_vk",
                    arrayOf(
                        "playlistId",
                        "playlistOwnerId",
                        "author",
                        "covers",
                        "title",
                        "description",
                        "editOrFollowHash",
                        "readOnly",
                        "isFollowed",
                        "objectId",
                        "listenCount",
                        "accessHash",
                        "subtitle"
                    )
                )
            )
            playlists.forEach {
                op.bindLong(1, it.id)
                op.bindLong(2, it.ownerId)
                op.bindNullable(3, it.authorName)
                // Covers are joined with commas, which getPlaylist splits back. A null listen
                // count is stored as 0.
                op.bindNullable(4, it.covers.joinToString(","))
                op.bindNullable(5, it.title)
                op.bindNullable(6, it.description)
                op.bindNullable(7, it.editHash)
                op.bindLong(8, if (it.isReadOnly) 1 else 0)
                op.bindLong(9, if (it.isFollowed) 1 else 0)
                op.bindNullable(10, it.objectId)
                op.bindLong(11, (it.listens ?: 0).toLong())
                op.bindNullable(12, it.accessHash)
                op.bindNullable(13, it.subtitle)
                op.executeInsert()
                savePlaylistTracks(it.id, it.ownerId, it.tracks)
            }
            op.close()
            if (needReleaseTransaction) db.setTransactionSuccessful()
        } finally {
            if (needReleaseTransaction) db.endTransaction()
        }
    }

    companion object {
        /**
         * The projection used for reads that go through VkAudio.parseFromCursor.
         */
        private val audioColumns = arrayOf(
            "id", "hash", "index10Id", "artistTitle", "audioId", "duration", "image", "lyricsId",
            "ownerId", "title", "bitrate", "availableToPlay", "album", "title_vk", "type", "_data", "is_read_cover", "is_write_cover"
        )
        /**
         * Built when the companion is first used, from the application context held in
         * App.instance.
         */
        val instance = VkDB(App.instance)

        /**
         * Sizes the list from the row count. Rows that VkAudio.parseFromCursor turns into null are
         * skipped. true reads from the last row backwards, so ascending SQL order comes back
         * reversed.
         */
        fun readAudios(cursor: Cursor, isAscendingByOrder: Boolean): ArrayList<VkAudio> {
            val audios = ArrayList<VkAudio>(cursor.count)
            if (isAscendingByOrder) {
                if (!cursor.moveToLast()) return audios
                do {
                    val a = VkAudio.parseFromCursor(cursor)
                    if (a != null) audios.add(a)
                } while (cursor.moveToPrevious())
            } else {
                if (!cursor.moveToFirst()) return audios
                do {
                    val a = VkAudio.parseFromCursor(cursor)
                    if (a != null) audios.add(a)
                } while (cursor.moveToNext())
            }
            return audios
        }

        /**
         * Holds the metadata shared by queue, base and filter rows. The audioId column is filled
         * from durationMs, which is why lookups elsewhere bind durationMs as the audioId. Path,
         * list title and type are added by callers that need them.
         */
        private fun buildValues(audio: VkAudio): ContentValues {
            val values = ContentValues().apply {
                put("ownerId", audio.ownerId)
                put("audioId", audio.durationMs)
                put("hash", audio.hash)
                put("artistTitle", audio.artistTitle)
                put("duration", audio.durationSec)
                put("image", audio.coverUrl)
                put("lyricsId", audio.lyricsId)
                put("title", audio.artistName)
                put("bitrate", audio.duration)
                put("availableToPlay", audio.availableToPlay)
                put("album", audio.album)
            }
            return values
        }

        /**
         * The new row is already in the view with a NULL orderId, which ABS and MAX ignore. If the
         * largest absolute orderId is 7, even when a mirror holds -7, the new row gets 8. In an
         * empty view MAX gives NULL, and IFNULL turns that into 0.
         */
        private fun buildInsertTrigger(table: String): String {
            return "CREATE TRIGGER IF NOT EXISTS trigger_${table}_insert AFTER INSERT ON $table" +
                    " BEGIN" +
                    " UPDATE $table" +
                    " SET orderId = (SELECT IFNULL(MAX(ABS(orderId)) + 1, 0) FROM view_cached_vk_2)" +
                    " WHERE id = NEW.id;" +
                    " END"
        }

        /**
         * After every insert, if the table holds more than limitCount rows, the deleteCount lowest
         * ids are removed. With 100 and 10, the 101st insert leaves 91 rows.
         */
        private fun buildRestrictTrigger(table: String, limitCount: Int, deleteCount: Int): String {
            return "CREATE TRIGGER IF NOT EXISTS trigger_${table}_insert_restrict AFTER INSERT ON $table" +
                    " BEGIN DELETE FROM $table WHERE id IN (SELECT id FROM $table WHERE (SELECT count(*) FROM $table) > $limitCount ORDER BY id LIMIT $deleteCount); END"
        }

        /**
         * Repeated track entries for a playlist are silently ignored.
         */
        private fun createPlaylistAudioTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached_playlist_vk_audio " +
                        "(playlistId integer,playlistOwnerId integer,audioId,ownerId," +
                        "UNIQUE (playlistId,playlistOwnerId,audioId,ownerId) ON CONFLICT IGNORE)"
            )
        }

        private fun createFilterTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS audios_for_filter_vk " +
                    "(id integer primary key autoincrement," +
                    "hash text," +
                    "index10Id integer," +
                    "artistTitle text," +
                    "audioId integer," +
                    "duration integer," +
                    "image text," +
                    "lyricsId integer," +
                    "ownerId integer," +
                    "title text," +
                    "bitrate integer," +
                    "availableToPlay integer," +
                    "album text)")
        }

        /**
         * Holds only ids, lyrics, list data and a path. The view takes everything else from the
         * base row with the same _data. A repeated (audioId, ownerId) replaces the older row.
         */
        private fun createMirrorTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_vk_2_mirror " +
                    "(id integer primary key autoincrement," +
                    "hash text," +
                    "audioId integer," +
                    "lyricsId integer," +
                    "ownerId integer," +
                    "title_vk text," +
                    "type integer," +
                    "_data text not null," +
                    "orderId integer, UNIQUE(audioId,ownerId) ON CONFLICT REPLACE)")
        }

        /**
         * One position per track and list type. A repeat replaces the earlier row.
         */
        private fun createPositionsTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS VK_CACHED_POSITIONS " +
                    "(audioId INTEGER, ownerId INTEGER, " +
                    "title_vk TEXT," +
                    "type INTEGER, UNIQUE (audioId, ownerId, type) ON CONFLICT REPLACE)")
        }

        /**
         * A repeated (audioId, ownerId) deletes the old row and inserts a new one, so both id and
         * orderId change.
         */
        private fun createCachedTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS cached_vk_2 (id integer primary key autoincrement," +
                    "hash text," +
                    "index10Id integer," +
                    "artistTitle text," +
                    "audioId integer," +
                    "duration integer," +
                    "image text," +
                    "lyricsId integer," +
                    "ownerId integer," +
                    "title text," +
                    "bitrate integer," +
                    "availableToPlay integer," +
                    "title_vk text," +
                    "type integer," +
                    "_data text not null," +
                    "is_read_cover integer," +
                    "is_write_cover integer," +
                    "album text," +
                    "orderId integer, UNIQUE (audioId, ownerId) ON CONFLICT REPLACE)")
        }

        private fun createMirrorTrigger(db: SQLiteDatabase) {
            db.execSQL(buildInsertTrigger("cached_vk_2_mirror"))
        }

        private fun createRequestTrigger(db: SQLiteDatabase) {
            // Caps the request cache at 100 entries by dropping the 10 oldest. Their chunks follow
            // through the foreign-key cascade.
            db.execSQL(buildRestrictTrigger("cached_request_vk", 100, 10))
        }

        private fun createCachedTrigger(db: SQLiteDatabase) {
            db.execSQL(buildInsertTrigger("cached_vk_2"))
        }

        /**
         * Mirror rows appear with negative ids. Their display fields come from the base row with
         * the same path through LEFT JOIN, so they are null if no base row shares that path.
         */
        private fun createView(db: SQLiteDatabase) {
            val createViewQuery = "CREATE VIEW IF NOT EXISTS view_cached_vk_2 AS " +
                    " SELECT id, hash,index10Id,artistTitle,audioId,duration,image,lyricsId,ownerId,title,bitrate,availableToPlay,title_vk,type,_data,is_read_cover,is_write_cover,album,orderId FROM cached_vk_2 " +
                    "UNION ALL SELECT -t1.id,t1.hash,t2.index10Id,t2.artistTitle,t1.audioId,t2.duration,t2.image,t1.lyricsId,t1.ownerId,t2.title,t2.bitrate,t2.availableToPlay,t1.title_vk,t1.type,t1._data,t2.is_read_cover,t2.is_write_cover,t2.album,t1.orderId FROM cached_vk_2_mirror as t1 LEFT JOIN cached_vk_2 as t2 USING(_data)"
            db.execSQL(createViewQuery)
        }

        /**
         * Routes orderId updates on the view: a positive id updates the base row with that id, and
         * a negative id updates mirror row -id. The other UPDATE finds no row, because both tables
         * use positive autoincrement ids.
         */
        private fun createOrderTrigger(db: SQLiteDatabase) {
            val createOrderTrigger = "CREATE TRIGGER IF NOT EXISTS trigger_view_cached_vk_2_order_update INSTEAD OF UPDATE OF orderId ON view_cached_vk_2" +
                    " BEGIN UPDATE cached_vk_2_mirror SET orderId = NEW.orderId WHERE id = -NEW.id;" +
                    " UPDATE cached_vk_2 SET orderId = NEW.orderId WHERE id = NEW.id; END;"
            db.execSQL(createOrderTrigger)
        }

        /**
         * No unique key besides id, so the same track can appear more than once.
         */
        private fun createCurrentTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS current_vk (id integer primary key autoincrement," +
                    "hash text," +
                    "index10Id integer," +
                    "artistTitle text," +
                    "audioId integer," +
                    "duration integer," +
                    "image text," +
                    "lyricsId integer," +
                    "ownerId integer," +
                    "title text," +
                    "bitrate integer," +
                    "availableToPlay integer," +
                    "album text)")
        }

        private fun createNewsTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached_news_vk (id integer primary key autoincrement, " +
                        "type INTEGER, " +
                        "ownerId INTEGER, " +
                        "json_data TEXT)"
            )
        }

        /**
         * Saving a playlist again replaces the row with the same id and owner.
         */
        private fun createPlaylistTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached_playlist_vk " +
                        "(playlistId integer,playlistOwnerId integer," +
                        "author text,covers text,title text,description text," +
                        "editOrFollowHash text,readOnly integer,isFollowed integer," +
                        "objectId text,listenCount integer,accessHash text,subtitle text," +
                        "PRIMARY KEY (playlistId, playlistOwnerId) ON CONFLICT REPLACE)"
            )
        }

        /**
         * A repeated position is ignored, so the row inserted first is kept.
         */
        private fun createPlaylistPositionsTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached_playlist_vk_positions " +
                        "(playlistId integer,playlistOwnerId integer,ownerId integer," +
                        "UNIQUE (playlistId,playlistOwnerId,ownerId) ON CONFLICT IGNORE)"
            )
        }

        /**
         * With foreign keys enabled, deleting a request row also deletes its chunks.
         */
        private fun createRequestDataTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached_request_vk_data (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "parent_id INT, json_data TEXT, " +
                        "FOREIGN KEY(parent_id) REFERENCES cached_request_vk(id) ON DELETE CASCADE)"
            )
        }

        /**
         * A repeated fingerprint replaces the older row with a new id.
         */
        private fun createRequestTable(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS cached_request_vk " +
                        "(id INTEGER PRIMARY KEY AUTOINCREMENT, fingerprint TEXT, " +
                        "UNIQUE(fingerprint) ON CONFLICT REPLACE)"
            )
        }
    }
}
