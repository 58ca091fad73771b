/*
 * Rebuilds the local track table alltracks from device storage, then rebuilds the folder table and
 * the recently-added playlist from it. Each run first picks a scan type from the previous run and
 * the table's contents. The choices are a quick import of MediaStore music rows, a full walk that
 * empties the table first, or an incremental walk that keeps a path-to-date map. The incremental
 * walk lets the listener skip unchanged files and then deletes every path it never reached. Both
 * walks write through one compiled INSERT OR REPLACE statement inside a single transaction, so a
 * failure rolls back everything, including the reset. Callers enter through scanAsync or scanSafe,
 * which maintain the shared scanning flag and post the outcome on EventBus.
 */
package io.landaria.player.Tasks

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteStatement
import android.os.Build
import android.provider.MediaStore
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.v.ErrorResult
import io.landaria.player.Datas.main.LocalAudioExtendedCue
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Fragments.local.runOnce
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.PlaylistParser
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.RomDetector
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.helpers.RemoteSizeHelper
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import org.greenrobot.eventbus.EventBus

/**
 * Implements the RxJava Action so Completable.fromAction can run the whole scan; scanType is
 * written by detectScanType at the start of run and read afterwards by onScanFinished and both
 * error handlers.
 */
class MediaScanner: Action {

    // 1 - быстрое сканирование через MediaStore, 2 - полное сканирование после быстрого,
    // 3 - полное сканирование с учётом уже добавленных треков
    var scanType = 0
        private set

    /**
     * Dispatches on the type chosen just before, and only the fast path is timed in the log.
     */
    override fun run() {
        detectScanType()

        AppLogger.warn("scanner: $scanType")

        when (scanType) {
            2, 3 -> makeFullScan()
            else -> {
                val start = System.currentTimeMillis()
                fastScan()
                AppLogger.warn("scan: fast scan took = ${System.currentTimeMillis() - start}")
            }
        }
    }

    /**
     * This column order fixes the bind indices used by insertRow and fastScan: 1 is _data, 10 is
     * date_added, 14 is is_read_cover and 15 is cue_file_path. A row that conflicts with an
     * existing unique key replaces it instead of failing.
     */
    private fun compileInsertStatement(playlistDB: PlaylistDB): SQLiteStatement {
        val insertTrackQuery = buildInsertQuery("alltracks", arrayOf("_data", "album", "artist", "composer",
                "parent", "title", "track", "time1", "time2", "date_added", "duration", "bitrate", "year",
                "is_read_cover", "cue_file_path"))
        return playlistDB.db.compileStatement(insertTrackQuery)
    }

    /**
     * Maps the stored list position to a threshold that fastScan compares with seconds. Position 2
     * gives 10, so a 10-second track is dropped and an 11-second one kept. Any position outside 0
     * to 5 throws, which ends the scan through the caller's error path.
     */
    private fun getSkipShortTime(): Int {
        val p = App.preferences.getInt("skipshorttime_pos", 0)
        return when (p) {
            0 -> 0
            1 -> 5
            2 -> 10
            3 -> 15
            4 -> 20
            5 -> 30
            else -> throw IllegalArgumentException("Unknown value preference skipshorttime")
        }
    }

    /**
     * Charset conversion is on exactly when a charset is configured; tracks is null for full walks
     * and holds the stored path-to-date map for the incremental one.
     */
    private fun createScanListener(statement: SQLiteStatement, charset: String?,
                                   tracks: HashMap<String, Int>?): NativeScanListener {
        return ScanListener(charset != null, charset, tracks, statement)
    }

    private fun performScan(db: PlaylistDB, paths: Array<String>, statement: SQLiteStatement,
                            charset: String?, lesssec: Boolean, skipMp4: Boolean, skipOgg: Boolean, skipMinutes: Int,
                            withOff: Boolean, rootScan: Boolean) {
        // True only while the paths are still the single entry "/"; makeFullScan may already have
        // replaced it with MediaStore folders or storage roots, which makes this false and changes
        // the second argument given to getScanRoots.
        val wholeFS = paths.size == 1 && "/" == paths[0]
        val roots: Array<String>
        if (scanType == 3) {
            // Loads every stored path with its date_added; the listener removes each path it
            // meets, so the entries left after the walk are files that were not found.
            val c = db.db.query("alltracks", arrayOf("_data", "date_added"),
                    null, null, null, null, null)

            if (c.moveToFirst()) {
                val tracks = HashMap<String, Int>()
                do {
                    tracks[c.getString(0)] = c.getInt(1)
                } while (c.moveToNext())
                c.close()

                // Cue-derived rows are removed up front; the rows onGetCue writes during this walk
                // take their place.
                db.clearCueTracks()

                // The incremental path always passes true as the second argument, while the full
                // paths pass wholeFS.
                roots = getScanRoots(lesssec, true)
                MainActivity.rescanFolders(paths, createScanListener(statement, charset, tracks), lesssec,
                        FileUtils.getAudioExtensions(skipMp4, skipOgg), skipMinutes, roots, withOff, rootScan)

                // Deletes the rows whose paths the walk never reached.
                onScanEnd(tracks, db)
            } else {
                c.close()

                // An empty table has nothing to compare against, so this falls back to the same
                // reset-and-walk as a type 2 run.
                db.resetAllTracks()

                AppLogger.warn("scan: scan ALL cause cursor is null!")
                roots = getScanRoots(lesssec, wholeFS)
                MainActivity.scanFolders(paths, createScanListener(statement, charset, null), lesssec,
                        FileUtils.getAudioExtensions(skipMp4, skipOgg), skipMinutes, roots, withOff, rootScan)
            }
        } else {
            // The reset happens inside the caller's transaction, so if the walk throws, the
            // previous rows come back on rollback.
            db.resetAllTracks()
            roots = getScanRoots(lesssec, wholeFS)
            MainActivity.scanFolders(paths, createScanListener(statement, charset, null), lesssec,
                    FileUtils.getAudioExtensions(skipMp4, skipOgg), skipMinutes, roots, withOff, rootScan)
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun makeFullScan() {
        // Defaults apply when a key was never written: lesssec, skipmp4 and skipogg on,
        // default-media-path scanning off.
        val lesssec = App.preferences.getBoolean("lesssec", true)
        val skipMp4 = App.preferences.getBoolean("skipmp4", true)
        val skipOgg = App.preferences.getBoolean("skipogg", true)
        val charset = PrefFragment.getEncoding(App.preferences)
        val skipMinutes = getSkipShortTime()
        val playlistImported = App.preferences.getBoolean("playlist_imported", false)
        val scanDefaultMediaPaths = App.preferences.getBoolean("scan_default_media_paths", false)


        var paths = PrefFragment.getScanFolders().toTypedArray()
        val wholeFS = paths.size == 1 && "/" == paths[0]
        val db = playlistDB().db
        // The reset in performScan, the folder rebuild and the recently-added fill all run in this
        // one transaction and are committed only by setTransactionSuccessful at the end.
        db.beginTransactionNonExclusive()

        val statement = compileInsertStatement(playlistDB())
        try {

        val mediaStorePaths = getMediaStorePaths()
        // With scan_default_media_paths on and the whole file system selected, the walk is limited
        // to folders that MediaStore lists as holding music; a null MediaStore result drops to the
        // next branch instead.
        if (scanDefaultMediaPaths && wholeFS && mediaStorePaths != null) {
            paths = mediaStorePaths
        } else {
            //на 6 и выше вместо всей файловой системы сканируем корни хранилищ
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && wholeFS) {
                paths = StorageUtils.getStorageRoots().toTypedArray()
            }
        }

        //сканируем папки, которые выбрал пользователь или все
        performScan(playlistDB(), paths, statement, charset, lesssec, skipMp4, skipOgg, skipMinutes, false,
                !scanDefaultMediaPaths)

        //Если после сканирования всего хранилища треков нет (или на 6 и выше нет треков в хранилищах)
        //и до этого параметр "Сканировать дефолтные пути" = false, пытаемся сканировать дефолтные пути
        if (!playlistImported && !scanDefaultMediaPaths && wholeFS && (!playlistDB().hasAnyTrack() ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !playlistDB()
                                .hasTracksInStorage(paths))) {
            // The fallback runs only while playlist_imported was false at the start and the option
            // was off, when "/" was chosen and nothing useful was found. Committing the option as
            // true makes later runs start directly from MediaStore folders.
            val defaultMediaPaths = getMediaStorePaths()
            if (defaultMediaPaths != null && defaultMediaPaths.isNotEmpty()) {
                App.preferences.edit().putBoolean("scan_default_media_paths", true).commit()
                // For a type 3 run this reloads the path map and again deletes every row the
                // second walk does not reach.
                performScan(playlistDB(), defaultMediaPaths, statement, charset, lesssec, skipMp4, skipOgg,
                        skipMinutes, false, false)
            }
        }
        statement.close()

        // Удаление записей целых файлов, для которых есть треки из cue
        removeDeletedTracks(playlistDB())
        // Удаление всех папок
        db.execSQL("DELETE FROM tablefolders")
        //Собираем новые папки
        playlistDB().collectFolders()
        //заполняем недавно добавленные треки
        fillRecentlyAdded(playlistDB())
        // runOnce receives the key playlist_imported, the same preference read at the start of
        // this method to gate the fallback scan.
        runOnce({
            playlistDB().syncPlaylists(false)
            App.preferences.edit().putString("beginningfolder", playlistDB().rootFolder.path).commit()
        }, "playlist_imported")

        // Reached only if no step threw; otherwise endTransaction rolls back the reset and all
        // inserts.
        db.setTransactionSuccessful()
        } finally {
            // A failed scan rolls back, so the connection is not left in a transaction.
            statement.close()
            db.endTransaction()
        }
    }

    @SuppressLint("Recycle")
    private fun getMediaStorePaths(): Array<String>? {
        val mediaStorePaths: Array<String>?
        val c2 = App.instance.contentResolver?.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA), "is_music != ?", arrayOf("0"), null)
        if (c2 != null) {
            try {
                if (c2.moveToFirst()) {
                    val paths = HashSet<String>()
                    do {
                        val path = c2.getString(0)
                        val parent = FileUtils.getParentPath(path)
                        if (parent != null) {
                            paths += parent
                        }
                    } while (c2.moveToNext())
                    mediaStorePaths = paths.toTypedArray()
                } else {
                    mediaStorePaths = null
                }
            } finally {
                c2.close()
            }
        } else {
            mediaStorePaths = null
        }
        return mediaStorePaths
    }

    /**
     * Refills playlist 1 by walking distinct date_added values from newest to oldest. Each value v
     * opens the window from v minus 3600 up to the previous window's lower bound, with both ends
     * exclusive, so no two windows overlap. For example, values 5000, 4800 and 1000 give the
     * window (1400, MAX), which catches 5000 and 4800. Next comes (1200, 1400), which catches
     * nothing, and then (-2600, 1200), which catches 1000.
     */
    private fun fillRecentlyAdded(db: PlaylistDB) {
        val t = System.currentTimeMillis()
        AppLogger.warn("fillRecentlyAdded called t = $t")
        db.clearPlaylist(1L)

        val day = 60 * 60

        // Upper bound of the first window; each pass lowers it to that pass's lower bound.
        var t2 = Int.MAX_VALUE

        var count = 0
        var tDays = 0
        var query = "select date_added from alltracks group by date_added order by date_added desc"
        var c = db.db.rawQuery(query, null)
        val sqlCollapse = "'playlist1'"
        if (c.moveToFirst()) {
            // Values are copied by position from PlaylistDB.COLUMNS into this column list, so
            // reordering either side changes which value lands in which column.
            query = buildInsertQuery(sqlCollapse, arrayOf("_data", "artist", "album", "title", "time1", "time2",
                    "bitrate", "composer", "duration", "track"))
            val st = db.db.compileStatement(query)
            do {

                tDays = c.getInt(0) - day

                val cTracks = db.db.query("alltracks", PlaylistDB.COLUMNS,
                        "date_added > ? AND date_added < ?", arrayOf(tDays.toString(), t2.toString()), null, null, null)

                t2 = tDays
                // The count grows by whole windows, so the loop can stop above 20: a first window
                // of 15 rows and a second of 10 give 25, and the walk ends there.
                count += cTracks.count
                if (cTracks.moveToFirst()) {
                    do {
                        st.bindString(1, cTracks.getString(1))
                        st.bindNullable(2, cTracks.getString(3))
                        st.bindNullable(3, cTracks.getString(2))
                        st.bindString(4, cTracks.getString(0))
                        st.bindLong(5, cTracks.getLong(5))
                        st.bindLong(6, cTracks.getLong(6))
                        st.bindLong(7, cTracks.getLong(9))
                        st.bindNullable(8, cTracks.getString(7))
                        st.bindLong(9, cTracks.getLong(8))
                        st.bindLong(10, cTracks.getLong(11))
                        st.executeInsert()
                    } while (cTracks.moveToNext())
                }

                cTracks.close()
            } while (count < 20 && c.moveToNext())

            st.close()
        }

        c.close()
    }

    /**
     * Stores the finish time in seconds and this run's type, which detectScanType reads next time.
     * Cover tagging starts only after full scans, and the ErrorResult posted here carries no
     * throwable, only whether the run was fast.
     */
    private fun onScanFinished(fromGui: Boolean) {
        App.preferences.edit().putLong(AbsMainActivity.oldScanTimeKey, System.currentTimeMillis() / 1000)
                .putInt("last_scan_type", scanType)
                .apply()

        if (scanType != 1) {
            App.coverImageTagManager.startScan(0, startNewScan = true, fullScan = true, startOnMainThread = fromGui)
        }

        EventBus.getDefault().post(ErrorResult(scanType == 1))
    }

    /**
     * Starting from an empty table, the runs go type 1, then type 2 because the stored type is 1,
     * then type 3 for as long as the table has rows.
     */
    private fun detectScanType() {
        val lastType = App.preferences.getInt("last_scan_type", 0)
        when {
            // After a fast scan, the next scan is a fresh full one (also when MediaStore gave no
            // rows). Otherwise an empty track table gets the fast MediaStore scan, and the
            // existing rows are updated incrementally.
            lastType == 1 -> scanType = 2
            playlistDB().isTrackTableEmpty() -> scanType = 1
            else -> scanType = 3
        }
    }

    /**
     * Sets the flag before subscribing, and ScanRunnable clears it in doFinally on both completion
     * and error. On success onScanFinished runs with fromGui false; on failure the throwable goes
     * into the posted ErrorResult.
     */
    @SuppressLint("CheckResult")
    fun scanAsync() {
        scanning = true
        Completable.fromAction(this)
                .doFinally(ScanRunnable)
                .subscribeOnAndObserveMain()
                .subscribe({
                    onScanFinished(false)

                }, { t ->
                    t.printDebug()
                    EventBus.getDefault().post(ErrorResult(scanType == 1, t))
                })
    }

    /**
     * Holds no state, so one instance serves every subscription.
     */
    private object ScanRunnable: Action {
        override fun run() {
            scanning = false
        }
    }

    /**
     * Runs on the caller's thread and passes true as fromGui. An exception from run or
     * onScanFinished is posted the same way as in scanAsync, and the finally clears the flag in
     * every case.
     */
    fun scanSafe() {
        scanning = true
        try {
            run()
            onScanFinished(true)
        } catch (t: Exception) {
            t.printDebug()
            EventBus.getDefault().post(ErrorResult(scanType == 1, t))
        } finally {
            scanning = false
        }
    }

    /**
     * Replaces the table contents with MediaStore's music rows without walking any folders.
     * MediaStore reports milliseconds, hence the division: 9500 ms becomes 9, which a threshold of
     * 10 drops.
     */
    private fun fastScan() {
        val skipMinutes = getSkipShortTime()
        val db = playlistDB().db
        db.beginTransactionNonExclusive()
        playlistDB().resetAllTracks()

        val st = compileInsertStatement(playlistDB())

        val c = App.instance.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE),
                "is_music != ?", arrayOf("0"), null)
        try {
        c?.let {
            if (it.moveToFirst()) {
                do {
                    val duration = it.getInt(6) / 1000
                    if (skipMinutes < duration) {
                        // parent holds the DATA column and is bound as _data, while folder, its
                        // directory, goes to the parent column.
                        val parent = it.getString(0)
                        val folder = FileUtils.getParentPath(parent)
                        val size = it.getLong(7)

                        st.bindString(1, parent)
                        st.bindNullable(2, it.getString(1))
                        st.bindNullable(3, it.getString(2))
                        // Composer is not in the projection, so it is stored as null.
                        st.bindNull(4)
                        st.bindString(5, folder)
                        st.bindString(6, it.getString(3))
                        st.bindLong(7, it.getInt(4).toLong())
                        // Columns 8, 9, 13 and 15 are never bound here; a compiled statement keeps
                        // earlier bindings across executions, and values never bound are null.
                        st.bindLong(10, it.getInt(5).toLong())
                        st.bindLong(11, duration.toLong())
                        // Column 12 (bitrate) receives RemoteSizeHelper.estimateDuration of the
                        // duration in seconds and the file size in bytes.
                        st.bindLong(12, RemoteSizeHelper.estimateDuration(duration, size).toLong())
                        st.bindNull(14)
                        st.executeInsert()
                    }
                } while (it.moveToNext())
            }
            it.close()
        }
        st.close()

        db.setTransactionSuccessful()
        } finally {
            c?.close()
            st.close()
            db.endTransaction()
        }
    }

    /**
     * Finds each source file referenced by cue-derived rows (any non-zero timing), grouped by
     * _data so every path appears once. It then deletes that file's own row, the one with both
     * timings 0. For two such paths the clause becomes (time1 = 0 AND time2 = 0) AND (_data = ? OR
     * _data = ?).
     */
    private fun removeDeletedTracks(db: PlaylistDB) {
        val where = ("(time1 = 0 AND time2 = 0)" + " AND (")
        val whereBuilder = StringBuilder(where)
        val c = db.db.query("alltracks", arrayOf("_data", "parent"),
                "time1 != ? OR time2 != ?",
                arrayOf("0", "0"), "_data", null, null)
        val count = c.count
        if (c.moveToFirst()) {
            // One slot per cursor row, so the number of arguments matches the placeholders
            // appended in the loop.
            val args = arrayOfNulls<String>(count)
            var index = 0
            do {
                args[index] = c.getString(0)
                whereBuilder.append("_data = ?")
                if (index < count - 1) {
                    whereBuilder.append(" OR ")
                } else {
                    whereBuilder.append(")")
                }
                index++
            } while (c.moveToNext())

            db.db.delete("alltracks", whereBuilder.toString(), args)
        }
        c.close()
    }

    /**
     * Deletes in batches of at most 999 paths, the classic SQLite default limit on host parameters
     * per statement; 2500 leftovers go as 999, 999 and 502.
     */
    fun onScanEnd(mapTracks: HashMap<String, Int>, playlistDB: PlaylistDB) {
        val deleteCount = mapTracks.size
        AppLogger.warn("onScanEnd called deleteCount = $deleteCount")
        if (deleteCount > 0) {
            val paths = mapTracks.keys.toTypedArray()
            var offset = 0
            while (offset < deleteCount) {
                val length = Math.min(deleteCount - offset, 999)
                val params = Array(length) { index ->
                    paths[offset + index]
                }
                offset += params.size
                playlistDB.deleteTracksByPath(params)
            }
        }
    }

    /**
     * Receives callbacks from the native folder walk and writes each track through the shared
     * statement. It never closes that statement, which makeFullScan owns.
     */
    class ScanListener(private val convertCharsets: Boolean,
                                private val charset: String?,
                                private val trackMap: HashMap<String, Int>?,
                                private val statement: SQLiteStatement): NativeScanListener {

        /**
         * Checked in this order with a case-sensitive search and the first hit wins, so " (feat."
         * is found before the shorter " feat." it contains.
         */
        private val FEATURING_MARKERS = arrayOf(" (feat.", " (ft.", " ft.", " feat.", " при уч.")

        override fun onGetAudio(parent: String, name: String, title: String, artist: String?, album: String?,
                                composer: String?, titleEncoding: Int, artistEncoding: Int, albumEncoding: Int,
                                composerEncoding: Int, trackNumber: Int, duration: Int, bitrate: Int, dateAdded: Int,
                                year: Int) {

            val newTitle: String
            val newArtist: String?
            val newAlbum: String?
            val newComposer: String?
            if (convertCharsets) {
                // title is never null, and decodeString returns null only for null input, so the
                // assertion holds.
                newTitle = decodeString(title, titleEncoding, charset)!!
                newArtist = decodeString(artist, artistEncoding, charset)
                newAlbum = decodeString(album, albumEncoding, charset)
                newComposer = decodeString(composer, composerEncoding, charset)
            } else {
                newTitle = title
                newArtist = artist
                newAlbum = album
                newComposer = composer
            }
            // Plain files carry no cue timings (0 and 0) and no cue path.
            insertRow(FileUtils.combinePath(parent, name), parent, newTitle, newArtist, newAlbum, newComposer, trackNumber, duration,
                    bitrate, 0, 0, dateAdded, year, null)
        }

        override fun onGetCue(parent: String, name: String) {
            try {
                val cueFile = File(parent, name)
                for (audio in PlaylistParser.parseCue(cueFile, null, charset ?: PlaylistParser.defaultCharset)) {
                    val c = audio as LocalAudioExtendedCue
                    val f = c.timeEnd
                    val s = c.timeStart
                    // A zero end marks a track that runs to the end of its source: start 120, end
                    // 0 and size 300 give 180, while start 60 and end 120 give 60.
                    val d = if (f == 0) c.size - s else f - s
                    insertRow(c.sourceUrl, parent, c.artistName, c.artist2, c.album, c.artist, c.trackNumber, d,
                            c.duration, s, f, c.lastModifTime, c.year, cueFile.path)
                }
            } catch (parseException: PlaylistParser.ParseException) {
                // Only parse errors are logged and skipped; other exceptions are not caught here.
                AppLogger.info("cue: exception path = ${FileUtils.combinePath(parent, name)} message = ${parseException.message}")
            }
        }

        override fun onGetPls(parent: String, name: String) {
            // pls-файлы не добавляются
        }

        /**
         * Removing the key marks the file as still present, which leaves only vanished files for
         * onScanEnd. It returns true for a new path or a changed date, such as 1000 stored against
         * 1005 found. trackMap must be non-null, which only the incremental path provides.
         */
        override fun needToProcessTrack(parent: String, name: String, lastModifTime: Int): Boolean {
            // This key must match how _data was stored; a mismatch counts as a new file and leaves
            // the old entry in the map for deletion.
            val path = "$parent/$name"
            val exist = trackMap!!.remove(path)
            if (exist == null || exist != lastModifTime) {
                return true
            }
            return false
        }

        private fun insertRow(path: String, parent: String, title: String, artist: String?, album: String?, composer: String?,
                              trackNumber: Int, duration: Int, bitrate: Int, timing1: Int, timing2: Int, lastModifTime: Int,
                              year: Int, cuePath: String?) {
            // Moves a featuring credit from the artist to the end of the title. Artist "A (feat.
            // B)" with title "Song" is stored as artist "A" and title "Song (feat. B)", because
            // the cut runs from the marker to the end of the string.
            var newArtist = artist
            var featured: String? = null
            if (artist != null) {
                for (marker in FEATURING_MARKERS) {
                    val fIndex = artist.indexOf(marker, 0, false)
                    if (fIndex >= 0) {
                        val lastIndex = if (marker[0] == '(') artist.indexOf(')', fIndex, false) else artist.length
                        featured = artist.substring(fIndex, lastIndex)
                        newArtist = artist.replaceRange(fIndex, lastIndex, "").trim()
                        break
                    }
                }
            }


            val t = if (featured != null) "$title$featured" else title

            // Bind indices follow the column list in compileInsertStatement; is_read_cover is
            // bound null on every insert made here.
            statement.bindString(1, path)
            statement.bindNullable(2, album)
            statement.bindNullable(3, newArtist)
            statement.bindNullable(4, composer)
            statement.bindString(5, parent)
            statement.bindString(6, t)
            statement.bindLong(7, trackNumber.toLong())
            statement.bindLong(8, timing1.toLong())
            statement.bindLong(9, timing2.toLong())
            statement.bindLong(10, lastModifTime.toLong())
            statement.bindLong(11, duration.toLong())
            statement.bindLong(12, bitrate.toLong())
            statement.bindLong(13, year.toLong())
            statement.bindNull(14)
            statement.bindNullable(15, cuePath)
            statement.executeInsert()
        }
    }

    companion object {

        /**
         * Volatile so that a write from one thread, such as the Rx doFinally action, is seen by
         * readers on other threads.
         */
        @Volatile
        private var scanning = false

        fun setScanning(isScanning: Boolean) {
            scanning = isScanning
        }

        fun isScanning(): Boolean {
            return scanning
        }

        /**
         * Raised while the playlists are synced with their files; playlists are not edited then.
         */
        @Volatile
        var isSync = false

        private fun addIfExists(path: String, paths: MutableList<String>) {
            val f = File(path)
            if (f.exists()) paths += path
        }

        /**
         * Returns only paths that exist. These are storage aliases when /storage/emulated/0
         * exists, and /mnt/media_rw/sdcardN for N from 0 to 2 below Android 6 when
         * /storage/sdcardN exists. With t set it adds system directories when lrs is set, plus a
         * folder on HTC ROMs. The result is passed to the native walk as its roots argument.
         */
        fun getScanRoots(t: Boolean, lrs: Boolean): Array<String> {
            val roots = ArrayList<String>()

            if (File("/storage/emulated/0").exists()) {
                addIfExists("/storage/emulated/legacy", roots)
                addIfExists("/storage/sdcard", roots)
                addIfExists("/sdcard", roots)
                addIfExists("/mnt/sdcard", roots)
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                for (i in 0..2) {
                    if (File("/storage/sdcard$i").exists()) addIfExists("/mnt/media_rw/sdcard$i", roots)
                }

            }
            if (t) {
                if (lrs) {
                    addIfExists("/system", roots)
                    addIfExists("/dev", roots)
                    addIfExists("/sys", roots)
                    addIfExists("/vendor", roots)
                    addIfExists("/etc", roots)
                    addIfExists("/d", roots)
                    addIfExists("/tmp-mksh", roots)
                    addIfExists("/acct", roots)
                    addIfExists("/proc", roots)
                    addIfExists("/res", roots)
                    addIfExists("/cust", roots)
                }
                if (RomDetector.isHtc()) {
                    addIfExists("/storage/emulated/0/HTCSpeakData", roots)
                }
            }
            return roots.toTypedArray()
        }

        /**
         * columnNames must be non-empty, since each trim removes the two characters the loop
         * appended last. For table t and columns a and b the result is INSERT OR REPLACE INTO t (a
         * ,b) VALUES(  ? , ?).
         */
        fun buildInsertQuery(tableName: String, columnNames: Array<String>): String {
            val builder = StringBuilder()
            builder.append("INSERT OR REPLACE INTO ").append(tableName).append(" (")
            for (column in columnNames) {
                builder.append(column).append(" ,")
            }

            var length = builder.length
            builder.delete(length - 2, length)
            builder.append(") VALUES( ")

            for (column in columnNames) {
                builder.append(" ? ,")
            }

            length = builder.length
            builder.delete(length - 2, length)
            builder.append(")")

            return builder.toString()
        }

        /**
         * Only indexes 1 and 2 are converted; any other index, a null string or a null charset
         * returns s unchanged. When the caller omits charset, it is read from preferences on each
         * call.
         */
        fun decodeString(s: String?, encodingIndex: Int, charset: String? = PrefFragment.getEncoding(App.preferences)): String? {
            if (s != null && charset != null) {
                if (encodingIndex in 1..2) { //UTF-8 или ISO8859_1
                    return if (encodingIndex == 2) convertLatin1Charset(s, charset) else convertCharset(s, charset)
                }
            }
            return s
        }

        /**
         * Re-encodes s as UTF-8 bytes and decodes those bytes with the given charset.
         */
        fun convertCharset(s: String, charset: String?): String {
            var result = s
            if (charset != null) {
                try {
                    val bytes = s.toByteArray(Charsets.UTF_8)
                    result = String(bytes, Charset.forName(charset))
                } catch (e: UnsupportedEncodingException) {
                    // строка остаётся без изменений
                }
            }
            return result
        }

        /**
         * Same, but the bytes come from ISO8859_1, which maps each char up to U+00FF to a single
         * byte and so recovers bytes that were read as Latin-1.
         */
        fun convertLatin1Charset(s: String, charset: String?): String {
            var result = s
            if (charset != null) {
                try {
                    val bytes = s.toByteArray(Charset.forName("ISO8859_1"))
                    result = String(bytes, Charset.forName(charset))
                } catch (e: UnsupportedEncodingException) {
                    // строка остаётся без изменений
                }
            }
            return result
        }
    }
}
