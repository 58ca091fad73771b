/*
 * Keeps the player's local music library in one SQLite database: a scanned track table, a folder
 * tree derived from the tracks' parent paths, a playlists table, and one track table per playlist
 * named 'playlist<id>'. After a scan, the scanning code fills alltracks through insertTrack, and
 * collectFolders derives every ancestor folder, stores it with its direct track count, and merges
 * chains of empty single-child folders. Playlist tables are filled in bulk inside transactions,
 * either from LocalAudio lists or by copying MediaStore playlists, and are read back in the sort
 * order stored in preferences for each playlist. Id -1 holds the current library list and id 0 the
 * default playlist; both tables are created on first open along with the seeded playlist rows.
 */
package io.landaria.player.Helpers

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.provider.BaseColumns
import android.provider.MediaStore
import io.landaria.player.App
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Fragments.local.LocalFolder
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Tasks.bindNullable
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.addColumnIfNotExists
import io.landaria.player.plugin.DataSource.ItemType
import io.landaria.player.vk.helpers.RemoteSizeHelper
import java.io.File

/**
 * Opens playlist.db at VERSION; the SQLiteOpenHelper callbacks build or migrate the schema the
 * first time db is read.
 */
class PlaylistDB(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    /**
     * Opening the writable database here runs onCreate or onUpgrade, so those callbacks must use
     * their own db parameter, because this property is still being initialised.
     */
    val db by lazy {
        writableDatabase
    }

    /**
     * Rebuilt from the database on every read, with the newest added_at first.
     */
    val playlists: ArrayList<LocalItem>
        get() = getPlaylistsFiltered()

    /**
     * The root is the row whose parent_folder is empty, which insertFolders writes only for "/";
     * before any folder rows exist, an empty placeholder folder is returned.
     */
    val rootFolder: LocalFolder
        get() {
            playlistDB().db.rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE parent_folder = ?",
                    arrayOf("")).use {
                return if (it.moveToFirst()) {
                    LocalFolder.fromCursor(it)
                } else {
                    LocalFolder("", "", "", 0, 0)
                }
            }
        }

    /**
     * Read once, when the helper is built; sdcardNames is derived from it.
     */
    private val storagePaths = StorageUtils.getStorageRoots()

    /**
     * Keeps the last path segment of each storage root whose path does not contain "emulated", in
     * the order returned; for example, "/storage/ABCD-1234" gives "ABCD-1234". replaceSdcardPrefix
     * numbers these names from 1.
     */
    val sdcardNames: List<String> by lazy {
        storagePaths.filter { !it.contains("emulated") }
                .map { it.substring(it.lastIndexOf(File.separatorChar) + 1) }
    }

    /**
     * Returns rows whose is_read_cover is NULL; after resetCoverFlags, that is every row.
     */
    val allPlaylistTracks: ArrayList<LocalAudio>
        get() {
            db.query("alltracks", trackColumns, "is_read_cover is NULL", null, null, null, null).use {
                return LocalAudio.listFromCursor(it, false)
            }
        }

    /**
     * Returns only rows with is_write_cover = 1; NULL and any other value are excluded.
     */
    val allTracksToWriteCover: ArrayList<LocalAudio>
        get() {
            db.query("alltracks", trackColumns, "is_write_cover == 1", null,
                    null, null, null).use { return LocalAudio.listFromCursor(it, false) }
        }


    /**
     * Write-ahead logging lets reads run while a write transaction is open, which suits the
     * non-exclusive transactions used below.
     */
    init  {
        db.enableWriteAheadLogging()
    }

    /**
     * Creates the library table, then the folder table, then the playlist rows with table 0, and
     * finally the table for id -1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createAllTracksTable(db)
        createFoldersTable(db)
        initPlaylistTables(db)
        createPlaylistTable(CURRENT_PLAYLIST_ID, db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // When isVersionCrossed reports 13, 14 or 15, alltracks is rebuilt, and the rebuilt table
        // already has cue_file_path; that is why the ALTER for 16 sits only in the else branch.
        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 13) ||
                PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 14) ||
                PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 15)) {
            resetAllTracks(db)
        } else if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 16)) {
            db.execSQL("ALTER TABLE alltracks ADD COLUMN cue_file_path TEXT;")
        }

        // Every listed playlist table gains a track column, and 'playlist0' is altered separately
        // because it has no playlists row. The step-18 branch uses addColumnIfNotExists, so it
        // works on tables that may already have the column.
        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 16)) {
            for (playlist in getPlaylistsFiltered(db)) {
                val table = "'playlist${playlist.id}'"
                db.execSQL("ALTER TABLE $table ADD COLUMN track INTEGER;")
            }
            db.execSQL("ALTER TABLE ${"'playlist$DEFAULT_PLAYLIST_ID'"} ADD COLUMN track INTEGER;")
        } else if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 18)) {
            for (playlist in getPlaylistsFiltered(db)) {
                db.addColumnIfNotExists("'playlist${playlist.id}'", "track", "INTEGER")
            }
            db.addColumnIfNotExists("'playlist$DEFAULT_PLAYLIST_ID'", "track", "INTEGER")
        }

        // IF NOT EXISTS makes this a no-op where the id -1 table is already present.
        if (PlayerDbHelper.isVersionCrossed(oldVersion, newVersion, 19)) {
            createPlaylistTable(CURRENT_PLAYLIST_ID, db)
        }
    }

    /**
     * Seeds row id 1 as not modifiable, with added_at Long.MAX_VALUE so that it sorts first under
     * added_at DESC. It then adds a modifiable "Default Playlist" row with an autoincrement id.
     * insertPlaylist creates a track table for each row; table 0 gets no playlists row.
     */
    fun initPlaylistTables(db: SQLiteDatabase) {
        createPlaylistsTable(db)
        createPlaylistTable(DEFAULT_PLAYLIST_ID, db)
        insertPlaylist(ResourceUtils.getStringById(2131231355), false, db, 1L, Long.MAX_VALUE)
        insertPlaylist("Default Playlist", true, db)
    }

    /**
     * LIMIT 1 stops at the first row, so the cost does not grow with the table size.
     */
    fun hasAnyTrack(): Boolean {
        db.query("alltracks", arrayOf("_data"), null, null, null, null, null, "1").use {
            return it.moveToFirst()
        }
    }

    /**
     * Drops every scanned track together with its cover flags and cue paths.
     */
    fun resetAllTracks(db: SQLiteDatabase = this.db) {
        db.execSQL("DROP TABLE IF EXISTS alltracks")
        createAllTracksTable(db)
    }

    fun createPlaylistsTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists" +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlist TEXT," +
                "can_modify INTEGER," +
                "added_at INTEGER" +
                ")")
    }

    /**
     * Looks for an exact match on _data; when no row matches, it returns the given folder, or
     * rootFolder when none was given.
     */
    fun getFolderByPath(folderPath: String, folder: LocalFolder? = null): LocalFolder {
        playlistDB().db.rawQuery("SELECT parent_folder" +
                " , _data" +
                " , folder_name" +
                " , field_count FROM tablefolders WHERE _data = ?", arrayOf(folderPath)).use {
            return if (it.moveToFirst()) {
                LocalFolder.fromCursor(it)
            } else {
                folder ?: rootFolder
            }
        }
    }

    /**
     * A cue sheet yields several rows with the same _data, so the track number picks the entry;
     * returns null when no row matches.
     */
    fun getCueFilePath(audioPath: String, track: Int): String? {
        db.query("alltracks", arrayOf("cue_file_path"),
                "_data = ? AND track = ?", arrayOf(audioPath, "$track"), null,
                null, null, null).use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * Takes a db parameter so that onUpgrade can pass the database it was handed. Rows that the
     * factory maps to null are dropped, so the list can be shorter than the cursor.
     */
    fun getPlaylistsFiltered(db: SQLiteDatabase = this.db, canModify: Boolean? = null,
                             excludeId: Long? = null): ArrayList<LocalItem> {
        queryPlaylists(db, canModify, excludeId).use {
            val list = ArrayList<LocalItem>(it.count)
            if (it.moveToFirst()) {
                do {
                    val item = LocalItem.FACTORY.fromCursor(it)
                    if (item != null) list.add(item)
                } while (it.moveToNext())
            }

            return list
        }
    }

    /**
     * The row is written first because its id names the table; for example, id 7 gives
     * 'playlist7'.
     */
    fun insertPlaylist(playlist: String, canModify: Boolean = true, db: SQLiteDatabase = this.db, id: Long? = null,
                       nowTS: Long = System.currentTimeMillis()): Long {
        val idPlaylist = insertPlaylistRow(playlist, canModify, db, id, nowTS)
        createPlaylistTable(idPlaylist, db)

        return idPlaylist
    }

    fun removePlaylistAudio(audio: LocalAudio, playlistId: Long) {
        db.delete("'playlist" + playlistId + "'",
                BaseColumns._ID + " = ? ",
                arrayOf(audio.durationMs.toString()))
    }

    /**
     * Only the playlists row changes, and the track table keeps its 'playlist<id>' name. Names are
     * not checked for duplicates here; playlistExists does that separately.
     */
    fun renamePlaylist(playlistId: Long, newName: String) {
        db.update("playlists",
                ContentValues().also { it.put("playlist", newName) },
                "_id = ?", arrayOf("$playlistId"))
    }

    /**
     * date_added is stored in seconds. time1 and time2 are left NULL, so clearCueTracks keeps
     * these rows.
     */
    fun insertTrack(path: String, parentName: String, album: String?, artist: String?, artistClean: String?,
                    title: String, duration: Int, bitrate: Int, year: Int, track: Int) {
        val values = ContentValues().apply {
            put("_data", path)
            put("parent", parentName)
            put("album", album)
            put("artist", artist)
            put("composer", artistClean)
            put("title", title)
            put("duration", duration)
            put("bitrate", bitrate)
            put("date_added", System.currentTimeMillis() / 1000)
            put("year", year)
            put("track", track)
        }

        db.insert("alltracks", null, values)
    }

    /**
     * Adds the path and every ancestor, then "/". For example, "/storage/emulated/0/Music" adds
     * that path, "/storage/emulated/0", "/storage/emulated" and "/storage"; the walk stops when
     * the path becomes "" and lastIndexOf returns -1.
     */
    fun addParentFolders(folderPath: String, hashSet: HashSet<String>) {
        var path = folderPath
        var idx = path.lastIndexOf("/")
        while (idx >= 0) {
            hashSet.add(path)
            path = path.substring(0, idx)
            idx = path.lastIndexOf("/")
        }
        hashSet.add("/")
    }

    /**
     * field_count counts only tracks directly in the folder, so a folder that holds only
     * subfolders gets 0, which is what collapseEmptyFolders looks for.
     */
    fun insertFolders(set: HashSet<String>) {
        for (folder in set) {
            val count = countTracksByParent(folder)
            var parent = folder.substring(0, folder.lastIndexOf("/"))
            var name = folder.substring(folder.lastIndexOf("/") + 1, folder.length)
            // "/storage" (or any other top folder, like "/mnt") would otherwise get parent "", which
            // is reserved for the root. It is hung under "/" instead.
            if (parent.isEmpty() && name.isNotEmpty()) parent = "/"
            // For "/", lastIndexOf gives 0, so parent and name both start as "". The earlier check
            // left parent "", and name becomes "/", which makes "/" the root row that rootFolder
            // finds.
            if (folder == "/") name = "/"

            // Empty paths and names are skipped. INSERT OR REPLACE, together with UNIQUE(_data),
            // makes a rerun update existing rows instead of adding duplicates.
            if (folder.isNotEmpty() && name.isNotEmpty()) {
                db.execSQL("INSERT OR REPLACE INTO tablefolders " +
                        "(parent_folder, _data, folder_name, field_count) " +
                        "VALUES (?, ?, ?, ?)", arrayOf(parent, folder, replaceSdcardPrefix(name), count))
            }
        }
    }

    /**
     * The clear and the refill of the id -1 list commit together in one transaction.
     */
    fun insertIntoLibrary(audios: List<LocalAudio>) {
        db.beginTransaction()
        clearPlaylist(CURRENT_PLAYLIST_ID)
        insertAudioRows(audios, CURRENT_PLAYLIST_ID)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * When clearPlaylist is false, the rows are appended after the existing ones.
     */
    fun insertAudios(audios: List<LocalAudio>, playlistId: Long, clearPlaylist: Boolean) {
        db.beginTransactionNonExclusive()
        if (clearPlaylist) clearPlaylist(playlistId)
        insertAudioRows(audios, playlistId)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * After this call, allPlaylistTracks returns every row again.
     */
    fun resetCoverFlags() {
        db.execSQL("UPDATE alltracks SET is_read_cover = NULL")
    }

    /**
     * Lists the direct children of folderPath sorted case-insensitively by name; the cursor is
     * read from its end when asc is true and from its start otherwise.
     */
    fun getFolders(folderPath: String, asc: Boolean): Array<LocalFolder> {
        playlistDB().db.rawQuery("SELECT parent_folder" +
                ",_data" +
                ",folder_name" +
                ",field_count FROM tablefolders " +
                "WHERE parent_folder = ? ORDER BY folder_name COLLATE NOCASE ASC", arrayOf(folderPath)).use {
            val returnList = ArrayList<LocalFolder>(it.count)

            if (asc) {
                if (it.moveToLast()) {
                    do {
                        val folder: LocalFolder? = LocalFolder.fromCursor(it, true)
                        if (folder != null) returnList.add(folder)
                    } while (it.moveToPrevious())
                }
            } else {
                if (it.moveToFirst()) {
                    do {
                        val folder: LocalFolder? = LocalFolder.fromCursor(it, true)
                        if (folder != null) returnList.add(folder)
                    } while (it.moveToNext())
                }
            }
            return returnList.toTypedArray()
        }
    }

    /**
     * Copies MediaStore playlists into local ones inside one transaction. A name that already
     * exists is skipped unless forceCopy is set; in that case the local playlist is emptied and
     * refilled under its existing id.
     */
    fun syncPlaylists(forceCopy: Boolean) {
        val resolver = App.instance.contentResolver

        val proj = arrayOf(MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME)
        val localCursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                proj, null, null, null) ?: return

        val playlists = this.playlists

        db.beginTransactionNonExclusive()
        if (localCursor.moveToFirst()) {
            do {
                val playlistName = localCursor.getString(1)
                // Matches titles exactly and case-sensitively against a snapshot taken before the
                // loop, so two MediaStore playlists with the same new name each get their own row.
                var playlist = playlists.find { it.title == playlistName }

                // In a Kotlin do-while, continue jumps to the condition, so moveToNext still
                // advances the cursor.
                if (!forceCopy && playlist != null) continue

                var reuse = false
                var playlistId: Long

                if (playlist != null) {
                    playlistId = playlist.id
                    reuse = true
                    db.execSQL("DELETE FROM " + "'playlist" + playlist.id + "'")
                } else {
                    playlistId = insertPlaylistRow(playlistName, true)
                    createPlaylistTable(playlistId, db)
                }

                val fromMediaStoreId = localCursor.getLong(0)

                val copiedSuccessful = copyPlaylistMembers(fromMediaStoreId, playlistId, resolver)
                // A new playlist is removed when nothing was copied, either because the query
                // returned null or the playlist had no members; a reused playlist stays, left
                // empty.
                if (!copiedSuccessful && !reuse) {
                    deletePlaylist(playlistId)
                }
            } while (localCursor.moveToNext())
        }
        localCursor.close()
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Builds only the conditions that were asked for. For example, canModify = true and excludeId
     * = 5 gives "can_modify = ? AND _id != ?" with ["1", "5"], while both null give an empty where
     * that selects every row.
     */
    private fun queryPlaylists(db: SQLiteDatabase, canModify: Boolean?, excludeId: Long?): Cursor {
        val whereSQL = StringBuilder()
        val playlSelectionList = ArrayList<String>()
        if (canModify != null) {
            whereSQL.append("can_modify")
            whereSQL.append(" = ?")
            playlSelectionList.add(if (canModify) "1" else "0")
        }
        if (excludeId != null) {
            if (whereSQL.isNotEmpty()) {
                whereSQL.append(" AND ")
            }
            whereSQL.append("_id")
            whereSQL.append(" != ?")
            playlSelectionList.add("$excludeId")
        }
        return db.query("playlists", null,
                whereSQL.toString(), playlSelectionList.toTypedArray(), null, null,
                "added_at DESC")
    }

    /**
     * Returns true when any track's parent contains one of the roots. For example,
     * ["/storage/ABCD-1234"] gives "(parent like ?)" with "%/storage/ABCD-1234%".
     */
    fun hasTracksInStorage(storageRootPaths: Array<String>): Boolean {
        val whereSQL = StringBuilder()
        whereSQL.append("(")

        // the given paths are turned into LIKE patterns in place
        for (i in storageRootPaths.indices) {
            storageRootPaths[i] = "%${storageRootPaths[i]}%"
            whereSQL.append("parent like ? OR ")
        }
        // Removes the trailing " OR ", which requires at least one path to have been appended.
        whereSQL.delete(whereSQL.length - 4, whereSQL.length)
        whereSQL.append(")")

        val cursor = db.query("alltracks",
                arrayOf("_data"), whereSQL.toString(),
                storageRootPaths, null, null, null, "1")

        val result = cursor.moveToFirst()
        cursor.close()

        return result
    }

    /**
     * CONFLICT_REPLACE lets an explicit id overwrite an existing row, as initPlaylistTables does
     * for id 1. The returned value is the new rowid.
     */
    fun insertPlaylistRow(playlist: String, canModify: Boolean, db: SQLiteDatabase = this.db, id: Long? = null,
                          addedAt: Long = System.currentTimeMillis()): Long {
        val values = ContentValues()
        values.put("playlist", playlist)
        values.put("can_modify", if (canModify) 1 else 0)
        values.put("added_at", addedAt)
        if (id != null) {
            values.put("_id", id)
        }
        return db.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Compiles one insert per call and reuses it for every audio; only the table name depends on
     * the playlist.
     */
    private fun insertAudioRows(audios: List<LocalAudio>, playlistId: Long) {
        val selectStatement = db.compileStatement(
                MediaScanner.buildInsertQuery("'playlist$playlistId'",
                        arrayOf("_data", "artist", "album", "title", "time1",
                                "time2", "bitrate", "composer", "duration", "track")))

        for (audio in audios) {
            selectStatement.bindString(1, audio.sourceUrl)
            selectStatement.bindNullable(2, audio.artist2)
            selectStatement.bindNullable(3, audio.album)
            selectStatement.bindString(4, audio.artistName)
            if (audio is LocalAudioCue) {
                selectStatement.bindLong(5, audio.timeStart.toLong())
                selectStatement.bindLong(6, audio.timeEnd.toLong())
                // Cue entries bind the track parameter and other entries clear it. Bindings on a
                // compiled statement persist between executeInsert calls.
                selectStatement.bindLong(10, audio.trackNumber.toLong())
            } else {
                selectStatement.bindLong(5, 0)
                selectStatement.bindLong(6, 0)
                selectStatement.bindNull(10)
            }
            selectStatement.bindLong(7, audio.duration.toLong())
            selectStatement.bindNullable(8, audio.artist)
            selectStatement.bindLong(9, audio.size.toLong())
            selectStatement.executeInsert()
        }
        selectStatement.close()
    }

    /**
     * Returns true only when the member cursor had at least one row; a null cursor or an empty
     * playlist returns false.
     */
    private fun copyPlaylistMembers(playlistFromMediaStoreId: Long, playlistId: Long, resolver: ContentResolver): Boolean {
        val uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistFromMediaStoreId)

        val projection = arrayOf(
                "_data",
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION
        )

        val cursor = resolver.query(uri, projection, null, null, null) ?: return false

        var copied = false
        if (cursor.moveToFirst()) {
            val selectStatement = db.compileStatement(
                    MediaScanner.buildInsertQuery("'playlist$playlistId'",
                            arrayOf("_data", "artist", "album", "title", "time1",
                                    "time2", "bitrate", "composer", "duration")))

            // These values are the same for every member, so they are bound once before the loop.
            selectStatement.bindLong(5, 0)
            selectStatement.bindLong(6, 0)
            selectStatement.bindNull(8)

            do {
                selectStatement.bindString(1, cursor.getString(0))
                selectStatement.bindNullable(2, cursor.getString(1))

                selectStatement.bindNullable(3, cursor.getString(2))
                selectStatement.bindNullable(4, cursor.getString(3))

                // MediaStore durations are in milliseconds, so dividing by 1000 gives whole
                // seconds; for example, 215500 becomes 215.
                val duration = cursor.getLong(5) / 1000
                val size = cursor.getLong(4)
                selectStatement.bindLong(7, RemoteSizeHelper.estimateDuration(duration.toInt(), size).toLong())

                selectStatement.bindLong(9, duration)

                selectStatement.executeInsert()
            } while (cursor.moveToNext())

            selectStatement.close()
            copied = true
        }
        cursor.close()
        return copied
    }

    /**
     * Cue rows have a nonzero time1 or time2. A NULL compared with != gives NULL rather than true,
     * so tracks inserted by insertTrack stay.
     */
    fun clearCueTracks() {
        val affected = db.delete("alltracks", "time2 != 0 OR time1 != 0 ", null)
        AppLogger.warn("clearCueTracks called, affected = $affected")
    }

    /**
     * Rewrites the row found by oldPath so it describes path, keeping its _id and parent_folder.
     */
    private fun updateFolder(oldPath: String, path: String, folderName: String, fieldCount: Int) {
        val values = ContentValues()
        values.put("_data", path)
        values.put("folder_name", folderName)
        values.put("field_count", fieldCount)
        playlistDB().db.update("tablefolders", values, "_data = ?", arrayOf(oldPath))
    }

    private fun deleteFolder(id: Int) {
        val query = "DELETE FROM tablefolders WHERE _id = $id"
        playlistDB().db.execSQL(query)
    }

    private fun queryChildFolders(parentFolder: String): Cursor {
        return playlistDB().db.rawQuery("SELECT * FROM tablefolders WHERE parent_folder = ?", arrayOf(parentFolder))
    }

    /**
     * Removes the metadata row and drops the track table; DROP IF EXISTS tolerates an id that has
     * no table.
     */
    fun deletePlaylist(playlistId: Long) {
        db.delete("playlists",BaseColumns._ID +" = ?", arrayOf(playlistId.toString()))
        db.execSQL("DROP TABLE IF EXISTS " + "'playlist" + playlistId + "'")
    }

    /**
     * The sort order comes from preferences for this playlist id. When sortPlaylist<id>_check is
     * true, the cursor is read backwards, which reverses that order.
     */
    fun getPlaylist(playlistId: Long): ArrayList<LocalAudio> {
        db.query("'playlist$playlistId'", trackColumns, null, null, null, null,
                LocalTrackItem.getSortOrder(App.preferences, ItemType.PLAYLIST,
                        playlistId.toString())).use {
            val sortCheck = App.preferences.getBoolean("sortPlaylist${playlistId}_check", false)
            val answer = ArrayList<LocalAudio>(it.count)

            if (sortCheck) {
                if (it.moveToLast()) {
                    do {
                        val audio = LocalAudio.fromCursor(it)
                        if (audio != null) answer.add(audio)
                    } while (it.moveToPrevious())
                }
            } else {
                if (it.moveToFirst()) {
                    do {
                        val audio = LocalAudio.fromCursor(it)
                        if (audio != null) answer.add(audio)
                    } while (it.moveToNext())
                }
            }

            return answer
        }
    }

    /**
     * Builds one placeholder per path; for example, two paths give "_data IN (?,?)". At least one
     * path is required, because the trim step removes the last character before ")" is appended.
     */
    fun deleteTracksByPath(paths: Array<String>) {
        val whereFolder = StringBuilder()
        whereFolder.append(" IN (")
        for (folder in paths) {
            whereFolder.append("?,")
        }

        val where = "_data" + whereFolder
                .delete(whereFolder.length - 1, whereFolder.length)
                .append(")").toString()

        db.delete("alltracks",
                where,
                paths)
    }

    /**
     * Reads the id -1 list that insertIntoLibrary fills, not the alltracks table.
     */
    val allTracks: ArrayList<LocalAudio>
        get() = getPlaylist(CURRENT_PLAYLIST_ID)

    val defaultPlaylistTracks: ArrayList<LocalAudio>
        get() = getPlaylist(DEFAULT_PLAYLIST_ID)

    /**
     * The clear and the refill of table 0 commit together.
     */
    fun replaceDefaultPlaylist(audios: List<LocalAudio>) {
        db.beginTransactionNonExclusive()
        clearPlaylist(DEFAULT_PLAYLIST_ID)
        insertAudioRows(audios, DEFAULT_PLAYLIST_ID)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * COUNT always returns exactly one row, so the result of moveToFirst needs no check.
     */
    fun isTrackTableEmpty(): Boolean {
        db.rawQuery("select count(_id) from alltracks", null).use {
            it.moveToFirst()
            return it.getInt(0) == 0
        }
    }

    /**
     * Counts playlists rows with can_modify = 1, not tracks.
     */
    fun countDefaultPlaylist(): Int {
        queryPlaylists(db, true, null).use {
            return it.count
        }
    }

    /**
     * Deletes the rows but keeps the table and its autoincrement counter.
     */
    fun clearPlaylist(playlistId: Long) {
        db.delete("'playlist" + playlistId + "'", null, null)
    }

    /**
     * Both "/Music/" and "/Music" become "/Music/%", which counts tracks at any depth below the
     * folder; countTracksByParent counts direct children only.
     */
    fun countTracksInFolder(folderPath: String): Int {
        db.rawQuery("SELECT COUNT(_data) FROM alltracks " +
                "WHERE " + " _data LIKE ?", arrayOf("${folderPath.trimEnd('/')}/%")).use {
            if (it.moveToFirst()) {
                return it.getInt(0)
            }
        }

        return 0
    }

    /**
     * Expands the distinct parents into all their ancestors, writes those rows, then collapses
     * chains; collapsing must come last because it reads the rows just written. Returns the
     * distinct parent paths.
     */
    fun collectFolders(): HashSet<String> {
        val files = HashSet<String>()
        val cursor = db.rawQuery("SELECT parent FROM alltracks", null)
        val parentsSet = HashSet<String>()
        // The files set skips repeated parents, so each ancestor chain is walked only once.
        while (cursor.moveToNext()) {
            val field = cursor.getString(0)
            if (!files.contains(field)) {
                addParentFolders(field, parentsSet)
            }
            files.add(field)
        }
        cursor.close()
        insertFolders(parentsSet)
        collapseEmptyFolders()
        return files
    }

    /**
     * Counts only tracks whose parent equals folder exactly.
     */
    fun countTracksByParent(folder: String): Int {
        playlistDB().db.rawQuery("SELECT COUNT(parent) FROM alltracks " +
                "WHERE parent = ?",
                arrayOf(folder)).use {
            it.moveToFirst()
            return it.getInt(0)
        }
    }

    // Merges chains of empty folders that contain a single subfolder into one entry
    fun collapseEmptyFolders() {
        // Visits shorter paths first, so a chain is handled from its top folder, and the folders
        // it absorbs are already in collapsedFolders by the time the cursor reaches them.
        val collapsedFolders = HashSet<String>()
        playlistDB().db.rawQuery("SELECT * FROM tablefolders WHERE field_count = 0 ORDER " +
                "BY LENGTH (_data) ASC", null).use {
            val helperSet = HashSet<Int>()
            while (it.moveToNext()) {
                // SELECT * returns the columns in table order: 0 _id, 1 parent_folder, 2 _data, 3
                // folder_name, 4 field_count.
                val emptyStartFolder: String = it.getString(2)
                var collapsedFolder: String = emptyStartFolder
                var localCursor = queryChildFolders(collapsedFolder)
                var field_name = it.getString(3)
                var field_count = it.getInt(4)

                if (!collapsedFolders.contains(collapsedFolder)) {
                    var collapsed = false
                    // Follows the chain while the current folder has exactly one child and no
                    // direct tracks. Each step appends the child's name and queues the child's row
                    // id for deletion.
                    while (localCursor.count == 1 && field_count == 0
                            && !collapsedFolders.contains(collapsedFolder)) {
                        collapsed = true
                        collapsedFolders.add(collapsedFolder)

                        localCursor.moveToFirst()
                        field_name = FileUtils.combinePath(field_name, localCursor.getString(3))
                        collapsedFolder = localCursor.getString(2)
                        field_count = localCursor.getInt(4)

                        helperSet.add(localCursor.getInt(0))

                        localCursor.close()
                        localCursor = queryChildFolders(collapsedFolder)
                    }
                    // The final folder is marked as well, so the outer loop does not start a new
                    // chain from it.
                    collapsedFolders.add(collapsedFolder)

                    if (collapsed) {
                        // Shortens multi-level names; for example, "Music/Rock/Live" becomes
                        // "Music/.. /Live", while a two-part name such as "Music/Rock" has its
                        // first and last separator at the same index and stays as it is.
                        val startIndex = field_name.indexOf(File.separatorChar) + 1
                        val lastSep = field_name.lastIndexOf(File.separatorChar)
                        if (startIndex - 1 != lastSep) {
                            field_name = field_name.replaceRange(startIndex, lastSep, ".. ").toString()
                        }

                        // The top row takes the deepest path, so the children of the deepest
                        // folder, whose parent_folder is that path, now hang under it. The
                        // absorbed rows are then deleted.
                        updateFolder(emptyStartFolder, collapsedFolder, replaceSdcardPrefix(field_name), field_count)
                        for (id in helperSet) {
                            deleteFolder(id)
                        }
                        helperSet.clear()
                    }
                }
                localCursor.close()
            }
        }
    }

    /**
     * The trailing % matches currentFolder and every path that starts with it; the shortest match
     * wins, or rootFolder is returned when nothing matches.
     */
    fun findFolderByPath(currentFolder: String): LocalFolder {
        playlistDB().db.rawQuery("SELECT parent_folder" +
                " , _data" +
                " , folder_name" +
                " , field_count FROM tablefolders " +
                "WHERE _data LIKE ? " +
                "ORDER BY LENGTH(_data)" +
                " LIMIT 1", arrayOf("$currentFolder%")).use {
            return if (it.moveToFirst()) {
                LocalFolder.fromCursor(it)
            } else {
                rootFolder
            }
        }
    }

    /**
     * Replaces only the first matching card name with "sdcard" plus its 1-based position in
     * sdcardNames. For example, "ABCD-1234" becomes "sdcard1" when it is the first entry. Below
     * SDK 21, names are returned unchanged.
     */
    fun replaceSdcardPrefix(oldName: String): String {
        if (Build.VERSION.SDK_INT >= 21) {
            var index: Int = 1
            for (name in sdcardNames) {
                if (oldName.contains(name)) return oldName.replace(name,
                        "sdcard" + index, false)
                index++
            }
        }
        return oldName
    }

    /**
     * NOCASE treats "Rock" and "rock" as the same name, whereas syncPlaylists compares titles
     * case-sensitively.
     */
    fun playlistExists(newPlaylistName: String): Boolean {
        db.query("playlists", null, "playlist = ? COLLATE NOCASE",
                arrayOf(newPlaylistName), null, null, null).use {
            return it.count > 0
        }
    }

    companion object {

        const val NAME = "playlist.db"
        /**
         * Raising this value triggers onUpgrade, whose last step checks 19.
         */
        const val VERSION = 19

        /**
         * Its table is 'playlist-1'; the single quotes around table names stop the hyphen from
         * being parsed as a minus.
         */
        const val CURRENT_PLAYLIST_ID = -1L
        /**
         * Its table, 'playlist0', has no row in playlists.
         */
        const val DEFAULT_PLAYLIST_ID = 0L

        /**
         * Every name here must exist in both alltracks and the playlist tables, because both are
         * queried with this array.
         */
        private val trackColumns = arrayOf("title", "_data", "album",
                "artist", "_id", "time1", "time2", "composer",
                "duration", "bitrate", "year", "track")

        /**
         * Returns the same array instance, so any change a caller makes to it is also seen by this
         * class.
         */
        val COLUMNS: Array<String>
            get() = trackColumns

        private fun createFoldersTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tablefolders(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "parent_folder TEXT NOT NULL, " +
                    "_data TEXT NOT NULL, " +
                    "folder_name TEXT NOT NULL, " +
                    "field_count INTEGER, UNIQUE " +
                    "(_data) ON CONFLICT REPLACE)")
        }

        /**
         * Cue entries of one file share _data and differ in time1 and time2, so the UNIQUE
         * constraint lets them coexist.
         */
        private fun createAllTracksTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS alltracks" +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_data TEXT NOT NULL ," +
                    "album TEXT," +
                    "artist TEXT ," +
                    "composer TEXT ," +
                    "parent TEXT NOT NULL," +
                    "title TEXT NOT NULL," +
                    "track INTEGER," +
                    " duration INTEGER," +
                    "bitrate INTEGER," +
                    "time1 INTEGER," +
                    "time2 INTEGER," +
                    "date_added INTEGER," +
                    "year INTEGER," +
                    "is_read_cover INTEGER," +
                    "is_write_cover INTEGER," +
                    "cue_file_path TEXT," +
                    " UNIQUE (_data,time1,time2) ON CONFLICT REPLACE)")
        }

        /**
         * Uses the same columns as trackColumns; its rows are copies, not references to alltracks
         * rows.
         */
        private fun createPlaylistTable(playlistId: Long, db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS 'playlist" + playlistId +
                    "' (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_data TEXT NOT NULL," +
                    "artist TEXT," +
                    "title TEXT NOT NULL," +
                    "album TEXT," +
                    "time1 INTEGER," +
                    "composer TEXT," +
                    "time2 INTEGER," +
                    "duration INTEGER," +
                    "bitrate INTEGER," +
                    "year INTEGER," +
                    "track INTEGER" +
                    ")")
        }

        /**
         * Reads alltracks directly, using the track sort order stored in preferences.
         */
        fun loadLocalAudios(): ArrayList<LocalAudio> {
            val sortRequest = LocalTrackItem.getSortOrder(App.preferences, ItemType.TRACKS)

            playlistDB().db.query("alltracks", COLUMNS, null, null, null, null, sortRequest).use {
                return it?.let { LocalAudio.listFromCursor(it, App.preferences.getBoolean("sort_check", false)) }
                        ?: arrayListOf()
            }
        }
    }
}
