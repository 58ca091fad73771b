/*
 * Stores the player's local data in one SQLite file: equalizer presets, records of cached cover
 * images, appearance presets for the notification and the home-screen widgets, and saved lyrics,
 * each in its own tables. Constructing the helper opens a writable connection, which runs onCreate
 * on a fresh install or onUpgrade on an older schema before any other method can use the database
 * field. Schema setup and default rows go through methods that take an explicit SQLiteDatabase,
 * while the public read and write methods use the shared database connection. Lyrics sit in two
 * tables joined on the main row's _id, and image records are keyed by a unique identifier and hold
 * paths to cached files on disk.
 */
package io.landaria.player.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.text.TextUtils
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.NotifPrefData
import io.landaria.player.Datas.PresetData
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.json.LyricsData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.models.DisplayCapability
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Widgets.Widget3x1
import io.landaria.player.Widgets.Widget3x3
import io.landaria.player.Widgets.Widget4x1_1
import io.landaria.player.Widgets.Widget4x1_2
import io.landaria.player.Widgets.Widget4x2
import java.io.File

/**
 * Every instance opens the file named by dbName at version dbVersion; a schema change needs a
 * higher dbVersion and a matching isVersionCrossed step in onUpgrade.
 */
class PlayerDbHelper(context: Context) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

    companion object {
        val dbName = "Presetse.db"
        /**
         * This must be at least the highest target version checked in onUpgrade, 19 here, or that
         * step never runs, because isVersionCrossed needs newVersion to reach the target.
         */
        private const val dbVersion = 19
        private const val column_name = "name"
        private const val column_band_prefix = "band"
        /**
         * The column name is spelled is_standart as in the schema; 1 marks presets inserted by
         * createPresetsTable, and 0 marks those written by savePreset.
         */
        private const val is_standart_column = "is_standart"
        private const val presets_table = "presets_band"

        private const val image_table = "images"
        private const val image_path_column = "image_path"
        private const val image_preview_path_column = "image_preview_path"
        private const val image_playlist_path_column = "image_playlist_path"

        /**
         * This constant is public and shared: it names the url column in both the images table and
         * lyrics_main.
         */
        val image_url_column = "image_url"
        private const val from_gallery_column = "from_gallery"
        private const val image_hash_column = "image_hash"

        private const val identifier_column = "identifier"
        /**
         * These are marker values for path fields. findImageByPath and findImageByUrl return null
         * for the first two, and clearMissingImage writes image_path_not_found into a path column
         * while keeping the row.
         */
        val no_media_path = "no_media"
        val deleted_image_path = "deleted_image_path"
        val image_path_not_found = "image_path_not_found"

        private const val notif_pref_table = "notif_pref"
        /**
         * This value is passed to NotifPrefData when rows are read; onUpgrade passes one more than
         * this when it reads the table before rebuilding it.
         */
        private const val data_version = 3

        /**
         * The prefix has the same text as notif_pref_table, so each widget table is named that
         * text followed by a widget name, for example the prefix plus Widget4x2.widgetName.
         */
        private const val widget_table_prefix = "notif_pref"
        private const val widget_name_column = "wname"
        private const val cover_show_column = "cover_show"

        /**
         * lyrics_main holds one row per url, and its saved lyric id column records what was chosen
         * for that url.
         */
        val lyrics_main_table = "lyrics_main"
        private const val saved_lyric_id_column = "id_saved_lyric"

        /**
         * lyrics_secondary holds the candidate lyric tracks, each linked to a lyrics_main row
         * through main_lyric_id_join.
         */
        private const val lyrics_secondary_table = "lyrics_secondary"
        private const val lyrics_text_column = "lyrics_text"
        private const val main_lyric_id_join_column = "main_lyric_id_join"

        /**
         * Returns true when targetVersion lies in the range oldVersion+1 to newVersion. Example:
         * upgrading 12 to 19 with target 13 gives 13 <= 13 and 19 >= 13, so true; target 9 gives
         * 13 <= 9, so false, and that step is skipped because the database already has it.
         */
        fun isVersionCrossed(oldVersion: Int, newVersion: Int, targetVersion: Int): Boolean {
            return oldVersion + 1 <= targetVersion && newVersion >= targetVersion
        }
    }

    /**
     * Reading writableDatabase here opens the file and runs onCreate or onUpgrade during
     * construction, before this field is assigned. That is why every schema and default-row method
     * takes a db argument instead of using this field.
     */
    val database: SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        // All tables and default rows are written inside one transaction, which is committed only
        // after the last step.
        db.beginTransactionNonExclusive()
        createPresetsTable(db)
        createImagesTable(db)
        createNotifPrefTable(db)
        // The default notification presets are inserted straight after their table is created,
        // since insertNotifPref needs it to exist.
        insertDefaultNotifPrefs(db)
        createWidgetTables(db)
        createLyricsMainTable(db)
        createLyricsSecondaryTable(db)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Versions 5 and 6 both rebuild the presets table. Dropping it discards every stored
        // preset, including those saved with savePreset, and createPresetsTable then reinserts
        // only the standard set. Crossing both versions still runs this once, because the two
        // checks share one if.
        if (isVersionCrossed(oldVersion, newVersion, 5) || isVersionCrossed(oldVersion, newVersion, 6)) {
            db.execSQL("DROP TABLE IF EXISTS $presets_table")
            createPresetsTable(db)
        }
        if (isVersionCrossed(oldVersion, newVersion, 7)) {
            // Deletes the image rows whose path is the no_media_path marker; only rows are removed
            // and no files are touched.
            db.delete(image_table, "$image_path_column = ?", arrayOf(no_media_path))
        }
        if (isVersionCrossed(oldVersion, newVersion, 8)) {
            // CREATE TABLE IF NOT EXISTS lets this step pass without error when the lyrics tables
            // already exist.
            createLyricsMainTable(db)
            createLyricsSecondaryTable(db)
        }
        if (isVersionCrossed(oldVersion, newVersion, 9)) {
            // The existing rows are read into memory first, with data_version + 1 passed to
            // NotifPrefData. The table is then dropped, recreated with the current columns and
            // refilled, so the stored presets survive the column change.
            val datas = readNotifPrefsFrom(db, data_version + 1)
            db.execSQL("DROP TABLE IF EXISTS $notif_pref_table")
            createNotifPrefTable(db)
            datas.forEach { insertNotifPref(it, db) }
        }
        if (isVersionCrossed(oldVersion, newVersion, 13)) {
            // Each widget table named by widgetType is renamed to the widgetName form, which
            // createWidgetTables, saveWidgetPrefs and readWidgetPrefs use.
            db.execSQL("ALTER TABLE $widget_table_prefix${Widget4x1_1.widgetType} RENAME TO $widget_table_prefix${Widget4x1_1.widgetName};")
            db.execSQL("ALTER TABLE $widget_table_prefix${Widget4x1_2.widgetType} RENAME TO $widget_table_prefix${Widget4x1_2.widgetName};")
            db.execSQL("ALTER TABLE $widget_table_prefix${Widget4x2.widgetType} RENAME TO $widget_table_prefix${Widget4x2.widgetName};")
            db.execSQL("ALTER TABLE $widget_table_prefix${Widget3x3.widgetType} RENAME TO $widget_table_prefix${Widget3x3.widgetName};")
            db.execSQL("ALTER TABLE $widget_table_prefix${Widget3x1.widgetType} RENAME TO $widget_table_prefix${Widget3x1.widgetName};")
        }
        if (isVersionCrossed(oldVersion, newVersion, 17)) {
            // Drops these tables, none of which this helper creates or reads; IF EXISTS lets the
            // step pass when a table was never created.
            db.execSQL("DROP TABLE IF EXISTS dropbox_playlist")
            db.execSQL("DROP TABLE IF EXISTS dropbox_is_folder_cached")
            db.execSQL("DROP TABLE IF EXISTS dropbox_folders")
            db.execSQL("DROP TABLE IF EXISTS VK_CACHED_POSITIONS")
            db.execSQL("DROP TABLE IF EXISTS cached_vk")
            db.execSQL("DROP TABLE IF EXISTS cached_vk_2")
            db.execSQL("DROP TABLE IF EXISTS current_vk")
        }
        if (isVersionCrossed(oldVersion, newVersion, 18)) {
            // Adds the hash column to image tables created before version 18. createImagesTable
            // already includes it, so a fresh install never needs this step.
            db.execSQL("ALTER TABLE $image_table ADD COLUMN $image_hash_column TEXT;")
        }
        if (isVersionCrossed(oldVersion, newVersion, 19)) {
            // Adds the two extra path columns to older image tables; fresh tables get them from
            // createImagesTable.
            db.execSQL("ALTER TABLE $image_table ADD COLUMN $image_preview_path_column TEXT;")
            db.execSQL("ALTER TABLE $image_table ADD COLUMN $image_playlist_path_column TEXT;")
        }
    }

    private fun createLyricsMainTable(db: SQLiteDatabase) {
        // Holds one row per url: UNIQUE with ON CONFLICT REPLACE makes an insert for an existing
        // url delete the old row and store the new one. The saved lyric id column holds -1
        // (skipped, the value insertLyrics writes), -2 (not found) or the positive _id of the
        // chosen lyrics_secondary row, as the isLyrics checks and hasSavedLyrics read it.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + lyrics_main_table + "("
                + "_id INTEGER PRIMARY KEY, "
                + image_url_column + " TEXT,"
                + saved_lyric_id_column + " INTEGER, "
                + "UNIQUE (" + image_url_column + ") ON CONFLICT REPLACE)")
    }

    private fun createLyricsSecondaryTable(db: SQLiteDatabase) {
        // Column order matters here, because getLyricsTracks and getLyricsTrack read by index: 0
        // is _id, 1 the lyrics text, 2 the title and 3 the artist. A row with the same title,
        // artist and text as an existing row replaces it.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + lyrics_secondary_table + "("
                + "_id INTEGER PRIMARY KEY, "
                + lyrics_text_column + " TEXT,"
                + "title TEXT,"
                + "artist TEXT,"
                + main_lyric_id_join_column + " INTEGER, "
                + "UNIQUE (title,artist," + lyrics_text_column + ") ON CONFLICT REPLACE)")
    }

    private fun createWidgetTables(db: SQLiteDatabase) {
        // Creates five tables with the same leading columns that differ only in their text slots.
        // This one has slots 0 to 4, the two 4x1 tables have 0 to 2, and the 3x1 and 3x3 tables
        // have 0 to 1. insertWidgetPref writes only the slots a table has, so adding a slot needs
        // a change in both places.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + widget_table_prefix + Widget4x2.widgetName + " ("
                + "_display_name TEXT UNIQUE NOT NULL, "
                + widget_name_column + " TEXT NOT NULL,"
                + "background INTEGER NOT NULL,"
                + "art_color INTEGER NOT NULL,"
                + "icons INTEGER NOT NULL,"
                + cover_show_column + " INTEGER NOT NULL,"
                + "text_bold0 INTEGER NOT NULL,"
                + "text_color0 INTEGER NOT NULL,"
                + "text_font0 INTEGER NOT NULL,"
                + "text_size0 INTEGER NOT NULL,"
                + "text_line0 INTEGER NOT NULL,"
                + "text_italic0 INTEGER NOT NULL,"
                + "text_bold1 INTEGER NOT NULL,"
                + "text_color1 INTEGER NOT NULL,"
                + "text_font1 INTEGER NOT NULL,"
                + "text_size1 INTEGER NOT NULL,"
                + "text_line1 INTEGER NOT NULL,"
                + "text_italic1 INTEGER NOT NULL,"
                + "text_bold2 INTEGER NOT NULL,"
                + "text_color2 INTEGER NOT NULL,"
                + "text_font2 INTEGER NOT NULL,"
                + "text_size2 INTEGER NOT NULL,"
                + "text_line2 INTEGER NOT NULL,"
                + "text_italic2 INTEGER NOT NULL,"
                + "text_bold3 INTEGER NOT NULL,"
                + "text_color3 INTEGER NOT NULL,"
                + "text_font3 INTEGER NOT NULL,"
                + "text_size3 INTEGER NOT NULL,"
                + "text_line3 INTEGER NOT NULL,"
                + "text_italic3 INTEGER NOT NULL,"
                + "text_bold4 INTEGER NOT NULL,"
                + "text_color4 INTEGER NOT NULL,"
                + "text_font4 INTEGER NOT NULL,"
                + "text_size4 INTEGER NOT NULL,"
                + "text_line4 INTEGER NOT NULL,"
                + "text_italic4 INTEGER NOT NULL)")

        db.execSQL("CREATE TABLE IF NOT EXISTS " + widget_table_prefix + Widget4x1_1.widgetName + " ("
                + "_display_name TEXT UNIQUE NOT NULL, "
                + widget_name_column + " TEXT NOT NULL,"
                + "background INTEGER NOT NULL,"
                + "art_color INTEGER NOT NULL,"
                + "icons INTEGER NOT NULL,"
                + cover_show_column + " INTEGER NOT NULL,"
                + "text_bold0 INTEGER NOT NULL,"
                + "text_color0 INTEGER NOT NULL,"
                + "text_font0 INTEGER NOT NULL,"
                + "text_size0 INTEGER NOT NULL,"
                + "text_line0 INTEGER NOT NULL,"
                + "text_italic0 INTEGER NOT NULL,"
                + "text_bold1 INTEGER NOT NULL,"
                + "text_color1 INTEGER NOT NULL,"
                + "text_font1 INTEGER NOT NULL,"
                + "text_size1 INTEGER NOT NULL,"
                + "text_line1 INTEGER NOT NULL,"
                + "text_italic1 INTEGER NOT NULL,"
                + "text_bold2 INTEGER NOT NULL,"
                + "text_color2 INTEGER NOT NULL,"
                + "text_font2 INTEGER NOT NULL,"
                + "text_size2 INTEGER NOT NULL,"
                + "text_line2 INTEGER NOT NULL,"
                + "text_italic2 INTEGER NOT NULL)")

        // Unlike the other widget tables, cover_show here has no NOT NULL constraint.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + widget_table_prefix + Widget4x1_2.widgetName + " ("
                + "_display_name TEXT UNIQUE NOT NULL, "
                + widget_name_column + " TEXT NOT NULL,"
                + "background INTEGER NOT NULL,"
                + "art_color INTEGER NOT NULL,"
                + "icons INTEGER NOT NULL,"
                + cover_show_column + " INTEGER,"
                + "text_bold0 INTEGER NOT NULL,"
                + "text_color0 INTEGER NOT NULL,"
                + "text_font0 INTEGER NOT NULL,"
                + "text_size0 INTEGER NOT NULL,"
                + "text_line0 INTEGER NOT NULL,"
                + "text_italic0 INTEGER NOT NULL,"
                + "text_bold1 INTEGER NOT NULL,"
                + "text_color1 INTEGER NOT NULL,"
                + "text_font1 INTEGER NOT NULL,"
                + "text_size1 INTEGER NOT NULL,"
                + "text_line1 INTEGER NOT NULL,"
                + "text_italic1 INTEGER NOT NULL,"
                + "text_bold2 INTEGER NOT NULL,"
                + "text_color2 INTEGER NOT NULL,"
                + "text_font2 INTEGER NOT NULL,"
                + "text_size2 INTEGER NOT NULL,"
                + "text_line2 INTEGER NOT NULL,"
                + "text_italic2 INTEGER NOT NULL)")


        db.execSQL("CREATE TABLE IF NOT EXISTS " + widget_table_prefix + Widget3x1.widgetName + " ("
                + "_display_name TEXT UNIQUE NOT NULL, "
                + widget_name_column + " TEXT NOT NULL,"
                + "background INTEGER NOT NULL,"
                + "art_color INTEGER NOT NULL,"
                + "icons INTEGER NOT NULL,"
                + cover_show_column + " INTEGER NOT NULL,"
                + "text_bold0 INTEGER NOT NULL,"
                + "text_color0 INTEGER NOT NULL,"
                + "text_font0 INTEGER NOT NULL,"
                + "text_size0 INTEGER NOT NULL,"
                + "text_line0 INTEGER NOT NULL,"
                + "text_italic0 INTEGER NOT NULL,"
                + "text_bold1 INTEGER NOT NULL,"
                + "text_color1 INTEGER NOT NULL,"
                + "text_font1 INTEGER NOT NULL,"
                + "text_size1 INTEGER NOT NULL,"
                + "text_line1 INTEGER NOT NULL,"
                + "text_italic1 INTEGER NOT NULL)")

        db.execSQL("CREATE TABLE IF NOT EXISTS " + widget_table_prefix + Widget3x3.widgetName + " ("
                + "_display_name TEXT UNIQUE NOT NULL, "
                + widget_name_column + " TEXT NOT NULL,"
                + "background INTEGER NOT NULL,"
                + "art_color INTEGER NOT NULL,"
                + "icons INTEGER NOT NULL,"
                + cover_show_column + " INTEGER NOT NULL,"
                + "text_bold0 INTEGER NOT NULL,"
                + "text_color0 INTEGER NOT NULL,"
                + "text_font0 INTEGER NOT NULL,"
                + "text_size0 INTEGER NOT NULL,"
                + "text_line0 INTEGER NOT NULL,"
                + "text_italic0 INTEGER NOT NULL,"
                + "text_bold1 INTEGER NOT NULL,"
                + "text_color1 INTEGER NOT NULL,"
                + "text_font1 INTEGER NOT NULL,"
                + "text_size1 INTEGER NOT NULL,"
                + "text_line1 INTEGER NOT NULL,"
                + "text_italic1 INTEGER NOT NULL)")

        //INSERT
        val wpd = WidgetPrefData().apply {
            // One mutable object is reused for all four defaults, and each later preset keeps
            // every field it does not reassign. So text lines, sizes and textBold0 stay the same
            // across all four, and only Minimal turns the cover off.
            coverShow = true
            title = "Default"
            textLine0 = 2
            textLine1 = 1
            textLine2 = 11
            textLine3 = 5
            textLine4 = 6

            textBold0 = true
            textSize0 = 3
            textSize1 = 3
            textSize2 = 3
            textSize3 = 3
            textSize4 = 3
            // Kotlin types hex literals above 0x7fffffff as Long, and toInt keeps the low 32 bits.
            // For example, 0xffffffff becomes -1, the value stored in the INTEGER column.
            textColor0 = 0xffe4f2fa.toInt()
            textColor1 = 0xffe4f2fa.toInt()
            textColor2 = 0xffe4f2fa.toInt()
            textColor3 = 0xffe4f2fa.toInt()
            textColor4 = 0xffe4f2fa.toInt()
            icons = 0xffffffff.toInt()
            artColor = 0xffffffff.toInt()
            background = 0x90000000.toInt()
        }
        // insertWidgetPrefs copies the current field values into each of the five widget tables,
        // so changing wpd afterwards does not alter the rows already written.
        insertWidgetPrefs(wpd, db)
        wpd.title = "Material"
        wpd.textColor0 = 0xff454a4c.toInt()
        wpd.textColor1 = 0xff757b7d.toInt()
        wpd.textColor2 = 0xff757b7d.toInt()
        wpd.textColor3 = 0xff757b7d.toInt()
        wpd.textColor4 = 0xff757b7d.toInt()
        wpd.icons = 0xff564444.toInt()
        wpd.artColor = 0xfc343030.toInt()
        wpd.background = 0xceffffff.toInt()
        insertWidgetPrefs(wpd, db)
        wpd.title = "Gold"
        wpd.textColor0 = 0xffffffff.toInt()
        wpd.textColor1 = 0xffa6a7a1.toInt()
        wpd.textColor2 = 0xffa6a7a1.toInt()
        wpd.textColor3 = 0xffa6a7a1.toInt()
        wpd.textColor4 = 0xffa6a7a1.toInt()
        wpd.icons = 0xffb2914b.toInt()
        wpd.artColor = 0xffcda92f.toInt()
        wpd.background = 0x951a1b13.toInt()
        insertWidgetPrefs(wpd, db)
        wpd.title = "Minimal"
        wpd.coverShow = false
        wpd.textColor0 = 0xffe4f2fa.toInt()
        wpd.textColor1 = 0xffe4f2fa.toInt()
        wpd.textColor2 = 0xffe4f2fa.toInt()
        wpd.textColor3 = 0xffe4f2fa.toInt()
        wpd.textColor4 = 0xffe4f2fa.toInt()
        wpd.icons = 0xffffffff.toInt()
        wpd.artColor = 0xffffffff.toInt()
        // 0x00000000 already fits in an Int, so no conversion is needed.
        wpd.background = 0x00000000
        insertWidgetPrefs(wpd, db)
    }

    private fun createNotifPrefTable(db: SQLiteDatabase) {
        // Defines four text slots, 0 to 3. The color columns are spelled wnotiof_, and
        // insertNotifPref writes exactly those names, so a rename has to change both.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + notif_pref_table
                + " (" + "_display_name" + " TEXT UNIQUE NOT NULL, "
                + "wnotif_background INTEGER NOT NULL,"
                + "wnotif_art_color INTEGER NOT NULL,"
                + "wnotif_icons INTEGER NOT NULL,"
                + "wnotif_text_bold0 INTEGER NOT NULL,"
                + "wnotiof_text_color0 INTEGER NOT NULL,"
                + "wnotif_text_font0 INTEGER NOT NULL,"
                + "wnotif_text_size0 INTEGER NOT NULL,"
                + "wnotif_text_line0 INTEGER NOT NULL,"
                + "wnotif_text_italic0 INTEGER NOT NULL,"
                + "wnotif_text_bold1 INTEGER NOT NULL,"
                + "wnotiof_text_color1 INTEGER NOT NULL,"
                + "wnotif_text_font1 INTEGER NOT NULL,"
                + "wnotif_text_size1 INTEGER NOT NULL,"
                + "wnotif_text_line1 INTEGER NOT NULL,"
                + "wnotif_text_italic1 INTEGER NOT NULL,"
                + "wnotif_text_bold2 INTEGER NOT NULL,"
                + "wnotiof_text_color2 INTEGER NOT NULL,"
                + "wnotif_text_font2 INTEGER NOT NULL,"
                + "wnotif_text_size2 INTEGER NOT NULL,"
                + "wnotif_text_line2 INTEGER NOT NULL,"
                + "wnotif_text_italic2 INTEGER NOT NULL,"
                + "wnotif_text_bold3 INTEGER NOT NULL,"
                + "wnotiof_text_color3 INTEGER NOT NULL,"
                + "wnotif_text_font3 INTEGER NOT NULL,"
                + "wnotif_text_size3 INTEGER NOT NULL,"
                + "wnotif_text_line3 INTEGER NOT NULL,"
                + "wnotif_text_italic3 INTEGER NOT NULL)")
    }

    private fun insertDefaultNotifPrefs(db: SQLiteDatabase) {
        val npd = NotifPrefData()
        // isNotTransparencySupported holds disCap.supported as it is. Classic takes the fixed
        // color when it is true and disCap.level otherwise, and Material does the reverse.
        val disCap = DisplayCapability.detect()
        val isNotTransparencySupported = disCap.supported
        // npd is reused, so the sizes and lines set for Classic carry into Material, Gold and
        // Reded. textBold0 is set to true for Gold and back to false for Reded.
        npd.apply {
            title = "Classic"
            iconsColor = 0xffffffff.toInt()
            backgroundColor = if (isNotTransparencySupported) 0xff181818.toInt() else disCap.level
            artColor = 0xffffffff.toInt()
            notifTextColor0 = 0xffe5e5e5.toInt()
            textSize0 = 3
            textLine0 = 1
            notifTextColor1 = 0xffa5a5a5.toInt()
            textSize1 = 3
            textLine1 = 2
            notifTextColor2 = 0xffa5a5a5.toInt()
            textSize2 = 3
            textLine2 = 5
            notifTextColor3 = 0xffa5a5a5.toInt()
            textSize3 = 3
            textLine3 = 11
        }
        // Each title is distinct, so every call adds a row; a repeated title would replace the
        // earlier one through CONFLICT_REPLACE.
        insertNotifPref(npd, db)
        npd.apply {
            title = "Material"
            iconsColor = 0xff505050.toInt()
            backgroundColor = if (isNotTransparencySupported) disCap.level else 0xffffffff.toInt()
            artColor = 0xff505050.toInt()
            notifTextColor0 = 0xff2c2c2c.toInt()
            notifTextColor1 = 0xff505050.toInt()
            notifTextColor2 = 0xff505050.toInt()
            notifTextColor3 = 0xff505050.toInt()
        }
        insertNotifPref(npd, db)
        npd.apply {
            title = "Gold"
            iconsColor = 0xffb2914b.toInt()
            backgroundColor = 0xff1a1b13.toInt()
            artColor = 0xffcda92f.toInt()
            textBold0 = true
            notifTextColor0 = 0xffffffff.toInt()
            notifTextColor1 = 0xffa6a7a1.toInt()
            notifTextColor2 = 0xffa6a7a1.toInt()
            notifTextColor3 = 0xffa6a7a1.toInt()
        }
        insertNotifPref(npd, db)
        npd.apply {
            title = "Reded"
            iconsColor = 0xffa85959.toInt()
            backgroundColor = 0xff000000.toInt()
            artColor = 0xffa85959.toInt()
            textBold0 = false
            notifTextColor0 = 0xffff9999.toInt()
            notifTextColor1 = 0xffff9999.toInt()
            notifTextColor2 = 0xffff9999.toInt()
            notifTextColor3 = 0xffff9999.toInt()
        }
        insertNotifPref(npd, db)
    }

    private fun createImagesTable(db: SQLiteDatabase) {
        // identifier is UNIQUE, so saveImage and updateIdentifier rely on at most one row per
        // identifier. from_gallery stores 1 or 0, as saveImage writes it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + image_table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + image_path_column + " TEXT," + image_url_column + " TEXT," + identifier_column
                + " TEXT UNIQUE," + from_gallery_column + " INTEGER,"
                + image_hash_column + " TEXT," + image_preview_path_column + " TEXT," + image_playlist_path_column + " TEXT)")

    }

    fun createPresetsTable(db: SQLiteDatabase) {
        // Creates twenty-seven band columns, band0 to band26, plus the unique name; is_standart
        // sits before band26 and defaults to 0. The standard presets are inserted right after
        // creation with isStandart true. Because insertPreset replaces on a name conflict, running
        // this again resets those rows instead of duplicating them.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + presets_table + "(" + column_name + " TEXT UNIQUE NOT NULL,"
                + column_band_prefix + "0 INTEGER NOT NULL," + column_band_prefix + "1 INTEGER NOT NULL,"
                + column_band_prefix + "2 INTEGER NOT NULL," + column_band_prefix + "3 INTEGER NOT NULL,"
                + column_band_prefix + "4 INTEGER NOT NULL," + column_band_prefix + "5 INTEGER NOT NULL,"
                + column_band_prefix + "6 INTEGER NOT NULL," + column_band_prefix + "7 INTEGER NOT NULL,"
                + column_band_prefix + "8 INTEGER NOT NULL," + column_band_prefix + "9 INTEGER NOT NULL,"
                + column_band_prefix + "10 INTEGER NOT NULL," + column_band_prefix + "11 INTEGER NOT NULL,"
                + column_band_prefix + "12 INTEGER NOT NULL," + column_band_prefix + "13 INTEGER NOT NULL,"
                + column_band_prefix + "14 INTEGER NOT NULL," + column_band_prefix + "15 INTEGER NOT NULL,"
                + column_band_prefix + "16 INTEGER NOT NULL," + column_band_prefix + "17 INTEGER NOT NULL,"
                + column_band_prefix + "18 INTEGER NOT NULL," + column_band_prefix + "19 INTEGER NOT NULL,"
                + column_band_prefix + "20 INTEGER NOT NULL," + column_band_prefix + "21 INTEGER NOT NULL,"
                + column_band_prefix + "22 INTEGER NOT NULL," + column_band_prefix + "23 INTEGER NOT NULL,"
                + column_band_prefix + "24 INTEGER NOT NULL," + column_band_prefix + "25 INTEGER NOT NULL,"
                + is_standart_column + " INTEGER DEFAULT 0,"
                + column_band_prefix + "26 INTEGER NOT NULL)")
        // The arguments follow insertPreset's order: bands 0 to 12 as ints, 13 and 14 as booleans,
        // 15 as an int, 16 to 19 as floats, 20 and 21 as ints, 22 to 24 as floats, 25 as a
        // boolean, then db, isStandart and band26.
        insertPreset("Flat", 50, 50, 50, 50, 50, 50,
                50, 50, 50, 50, 50, 50, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Bass&Treble", 86, 82, 66, 42, 32, 42,
                50, 56, 56, 70, 72, 76, 55, true, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Vocal&Bass", 64, 62, 48, 42, 58, 68,
                68, 58, 42, 58, 62, 64, 50, false, false, 100,
                0f, 0f, 60f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Headset Boom!", 80, 76, 60, 48, 38, 44,
                50, 56, 58, 64, 66, 68, 60, true, false, 100,
                80f, 80f, 0f, 70f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Audio book", 50, 50, 50, 50, 50, 50,
                50, 50, 50, 50, 50, 50, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 116, 0f, 0f, 52f, false, db, true, false)
        insertPreset("Fresh one", 50, 50, 50, 50, 50, 50,
                50, 50, 50, 50, 50, 50, 50, false, false, 100,
                0f, 0f, 0f, 0f, 110, 110, 0f, 0f, 52f, false, db, true, false)
        insertPreset("Fresh two", 65, 75, 65, 50, 50, 50,
                50, 50, 50, 50, 60, 60, 50, true, false, 100,
                0f, 0f, 0f, 0f, 100, 108, 28f, 0f, 0f, false, db, true, false)
        insertPreset("Hard Bass", 90, 85, 70, 60, 50, 36,
                36, 40, 60, 60, 60, 60, 60, true, false, 100,
                80f, 90f, 0f, 40f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Hard Treble", 55, 55, 60, 40, 36, 36,
                36, 40, 60, 60, 85, 90, 60, true, false, 100,
                40f, 90f, 70f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Electro", 60, 60, 60, 54, 46, 42,
                40, 43, 47, 54, 58, 58, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Rock", 56, 58, 48, 38, 38, 38,
                48, 60, 58, 60, 58, 64, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Rap", 62, 62, 55, 42, 58, 62,
                62, 58, 42, 54, 54, 54, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Classical", 50, 50, 50, 50, 50, 50,
                50, 50, 49, 44, 42, 38, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Pop", 52, 58, 64, 62, 58, 54, 52, 48, 48, 48, 48, 48, 50,
                false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, db, true, false)
        insertPreset("Psychedelic", 60, 60, 50, 50, 50, 50,
                50, 50, 50, 50, 50, 50, 50, false, false, 100,
                0f, 0f, 0f, 0f, 90, 94, 0f, 0f, 0f, true, db, true, false)
        insertPreset("Dimension", 50, 50, 50, 54, 56, 58, 56, 54, 52, 50, 50, 50, 50, false, false, 100,
                0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 55f, false, db, true, false)


    }

    fun hasPreset(name: String): Boolean {
        // The query uses limit 1 because only existence matters; moveToFirst returns true exactly
        // when some row has this name.
        val cursor = database.query(presets_table, arrayOf(column_name), "$column_name = ? ",
                arrayOf(name), null, null, null, "1")
        val result = cursor.moveToFirst()
        cursor.close()

        return result
    }

    fun countPresets(): Int {
        // Counts by loading every preset name into a cursor and taking the cursor's row count.
        val c = database.query(presets_table, arrayOf(column_name), null, null, null, null, null)
        val count = c.count
        c.close()

        return count
    }

    private fun countImagesByPath(path: String): Int {
        // COUNT(*) yields a single row, so the 0 fallback only covers a cursor that cannot move to
        // it.
        val cursor = database.query(image_table, arrayOf("COUNT(*)"),
                "$image_path_column = ? ", arrayOf(path), null, null, null, "1")
        val result = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()

        return result
    }

    fun readPresets(): ArrayList<PresetData> {
        val presets = ArrayList<PresetData>()
        // A null column list returns every column in table order, and PresetData reads the row at
        // the cursor's current position.
        val cursor = database.query(presets_table, null, null, null,
                null, null, null)
        if (cursor.moveToFirst()) {
            do {
                presets.add(PresetData(cursor))
            } while (cursor.moveToNext())
        }
        cursor.close()

        return presets
    }


    fun saveLyrics(lyrics: LyricsData, url: String) {
        // Runs as one transaction. insertLyrics sees the open transaction and neither starts nor
        // commits its own.
        database.beginTransactionNonExclusive()
        // An id of zero or below means the lyrics are not stored yet: the url's stored tracks are
        // removed and this one is inserted, which also replaces the main row. A positive id means
        // the track is already stored, so only its siblings are removed.
        if (lyrics.id <= 0) {
            deleteLyricsSecondary(url)
            insertLyrics(SingleActionListController.singletonList(lyrics), url)
        } else {
            deleteOtherLyrics(url, lyrics.id)
        }
        // insertLyrics assigns trackId on each element it stores; the value saved here is
        // lyrics.id as it stands after that call.
        saveSavedLyricId(lyrics.id, url)
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    fun insertLyrics(lyrics: List<LyricsData>, url: String) {
        // inTransction is true only when no transaction is open, in which case this call opens and
        // commits its own. Inside saveLyrics it joins the outer transaction instead.
        val inTransction = !database.inTransaction()
        if (inTransction) database.beginTransactionNonExclusive()
        val cv = ContentValues()
        cv.put(image_url_column, url)
        cv.put(saved_lyric_id_column, -1L)
        // The url column is unique with ON CONFLICT REPLACE, so an existing main row for this url
        // is replaced, and mainId is the new row's _id. The saved id starts at -1.
        val mainId = database.insert(lyrics_main_table, null, cv)
        lyrics.forEach {
            val cvit = ContentValues()
            cvit.put(lyrics_text_column, it.lyrics)
            cvit.put("title", it.title)
            cvit.put("artist", it.artist)
            cvit.put(main_lyric_id_join_column, mainId)
            // Each stored track gets its new lyrics_secondary _id written back into it.id.
            it.id = database.insert(lyrics_secondary_table, null, cvit)
        }
        if (inTransction) {
            database.setTransactionSuccessful()
            database.endTransaction()
        }
    }

    fun deleteLyricsSecondary(url: String) {
        // Looks up the main row's _id for the url; when the url has no main row, nothing is
        // deleted.
        queryLongColumn(url, "_id")?.let {
            database.delete(lyrics_secondary_table, "$main_lyric_id_join_column = ?", arrayOf(it.toString()))
        }
    }

    fun deleteLyricsMain(url: String) {
        // Deletes only the main row; secondary rows that joined on its _id are left in place.
        database.delete(lyrics_main_table, "$image_url_column = ?", arrayOf(url))
    }

    fun getSavedLyricId(url: String): Long? {
        // Returns null when the url has no main row; otherwise it returns -1, -2 or a positive
        // secondary _id.
        return queryLongColumn(url, saved_lyric_id_column)
    }

    fun updateLyricsText(url: String, text: String) {
        val savedId = getSavedLyricId(url)
        val cv = ContentValues()
        cv.put(lyrics_text_column, text)
        // Only a positive saved id points at a secondary row, so a saved id of -1 or -2, or a
        // missing row, leaves the table unchanged.
        if (savedId != null && savedId > 0) database.update(lyrics_secondary_table, cv, "_id = ?", arrayOf(savedId.toString()))
    }

    fun getLyricsTracks(id: Long): List<LyricsData> {
        // Column indexes follow createLyricsSecondaryTable. LyricsData takes text, artist, title
        // and id in that order, which is why index 3 is read before index 2.
        val cursor = database.query(lyrics_secondary_table, null, "$main_lyric_id_join_column = ?", arrayOf(id.toString()), null, null, null)
        if (cursor.moveToFirst()) {
            val listOfLyrics = ArrayList<LyricsData>()
            do {
                val text = cursor.getString(1)
                val artist = cursor.getString(3)
                val title = cursor.getString(2)
                val trackId = cursor.getLong(0)
                listOfLyrics.add(LyricsData(text, artist, title, trackId))
            } while (cursor.moveToNext())
            // The cursor is closed on both paths, and an empty ArrayList is returned when no track
            // joins this id.
            cursor.close()
            return listOfLyrics
        }
        cursor.close()
        return ArrayList()
    }

    fun getLyricsTrack(id: Long): LyricsData? {
        // Looks up a single secondary row by its own _id and returns null when none exists.
        val cursor = database.query(lyrics_secondary_table, null, "_id = ?", arrayOf(id.toString()), null, null, null, "1")
        if (cursor.moveToFirst()) {
            val text = cursor.getString(1)
            val artist = cursor.getString(3)
            val title = cursor.getString(2)
            val trackId = cursor.getLong(0)

            val data = LyricsData(text, artist, title, trackId)
            cursor.close()
            return data
        }
        cursor.close()
        return null
    }

    fun saveSavedLyricId(id: Long, url: String) {
        val cv = ContentValues()
        cv.put(saved_lyric_id_column, id)
        // Updates first. When the url has no main row, the same value plus the url is inserted, so
        // the call works whether or not insertLyrics ran before it.
        val result = database.update(lyrics_main_table, cv, "$image_url_column = ?", arrayOf(url))
        if (result < 1) {
            cv.put(image_url_column, url)
            database.insert(lyrics_main_table, null, cv)
        }
    }

    fun isLyricsNotFound(url: String): Boolean {
        val savedId = getSavedLyricId(url)
        // This check and the two below all return false when the url has no main row.
        return savedId != null && savedId == -2L
    }

    fun isLyricsSkipped(url: String): Boolean {
        val savedId = getSavedLyricId(url)
        return savedId != null && savedId == -1L
    }

    fun hasSavedLyrics(url: String): Boolean {
        val savedId = getSavedLyricId(url)
        return savedId != null && savedId > 0
    }

    // Keeps only the chosen lyrics track among those found for the url
    fun deleteOtherLyrics(url: String, id: Long) {
        // Uses the main row's _id to delete every secondary row under it except the one whose _id
        // is id; with no main row, nothing happens.
        val mainId = queryLongColumn(url, "_id")
        if (mainId != null) {
            database.delete(lyrics_secondary_table, "$main_lyric_id_join_column = ? AND _id != ?", arrayOf(mainId.toString(), id.toString()))
        }
    }

    fun updateAlbumKeys(oldAudio: AbsAudio, audio: AbsAudio) {
        // Tries the plain identifiers first and retries with the album_ prefix only when that
        // changes zero rows. updateIdentifier also returns zero when the two identifiers are equal
        // or either is null, which triggers the retry too.
        if (updateIdentifier(IdentifierBuilder.identifier(oldAudio), IdentifierBuilder.identifier(audio)) == 0)
            updateIdentifier(IdentifierBuilder.identifier(oldAudio, "album_"), IdentifierBuilder.identifier(audio, "album_"))
    }

    fun deleteAllImages() {
        // Selects the rows whose from_gallery is not 1. In SQL a NULL from_gallery does not
        // satisfy != either, so such rows are skipped here.
        val cursor = database.query(
                image_table,
                arrayOf(image_path_column, image_preview_path_column, image_playlist_path_column),
                "$from_gallery_column != ?", arrayOf("1"),
                null, null, null)
        if (cursor.moveToFirst()) {
            do {
                val path = cursor.getString(0)
                val previewPath = cursor.getString(1)
                val playlistPath = cursor.getString(2)
                // Each of the three paths is deleted only when it is set.
                if (!path.isNullOrEmpty()) {
                    NeoFile.newInstanceCheckSdcard(path).delete()
                }
                if (!previewPath.isNullOrEmpty()) {
                    NeoFile.newInstanceCheckSdcard(previewPath).delete()
                }
                if (!playlistPath.isNullOrEmpty()) {
                    NeoFile.newInstanceCheckSdcard(playlistPath).delete()
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
        // Then empties the whole table, including the gallery rows whose files were kept.
        database.execSQL("delete from $image_table")
    }

    fun updateIdentifier(oldKey: String?, id: String?): Int {
        // Returns the number of rows changed, or 0 when either key is null or the two are equal.
        // With CONFLICT_REPLACE, if another row already holds the new identifier, that row is
        // removed and this one takes the identifier.
        return if (oldKey != null && id != null && id != oldKey) {
            val cv = ContentValues()
            cv.put(identifier_column, id)
            database.updateWithOnConflict(image_table, cv, "$identifier_column = ?", arrayOf(oldKey), SQLiteDatabase.CONFLICT_REPLACE)
        } else 0
    }

    fun saveImage(id: String, newPath: String, key: String?, fromGallery: Boolean, hash: String? = null, previewPath: String? = null, playlistPath: String? = null) {
        // Logs every argument before writing.
        AppLogger.warn("saveImageCalled id = $id path = $newPath url = $key previewPath = $previewPath playlistPath = $playlistPath")
        val cv = ContentValues()
        cv.put(image_path_column, newPath)
        cv.put(image_url_column, key)
        cv.put(identifier_column, id)
        cv.put(from_gallery_column, if (fromGallery) 1 else 0)
        cv.put(image_hash_column, hash)
        cv.put(image_preview_path_column, previewPath)
        cv.put(image_playlist_path_column, playlistPath)

        // Updates the row with this identifier and inserts a new row only when none matched. A
        // null hash, previewPath or playlistPath is stored as NULL, so saving without them clears
        // any earlier values.
        val result = database.update(image_table, cv, "$identifier_column = ?", arrayOf(id))
        if (result <= 0) database.insertWithOnConflict(image_table, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun hasImagePath(identifier: String): Boolean {
        val cursor = database.query(image_table, arrayOf(image_path_column), "$identifier_column = ? ",
                arrayOf(identifier), null, null, null, "1")
        // TextUtils.isEmpty treats null and empty alike, so a row whose path is NULL counts as
        // having no path.
        val result = if (cursor.moveToFirst()) {
            !TextUtils.isEmpty(cursor.getString(0))
        } else {
            false
        }
        cursor.close()

        return result
    }

    fun updatePreviewPath(id: String, imagePathData: ImagePathData?) {
        clearMissingImage(id, image_preview_path_column, imagePathData)
    }

    fun updateImagePath(id: String, imagePathData: ImagePathData?) {
        clearMissingImage(id, image_path_column, imagePathData)
    }

    /**
     * Uses the given data or loads it by identifier. If any of the three cached paths is set, is
     * not the not-found marker and exists on disk, only the given column is set to
     * image_path_not_found and the hash is cleared, keeping the row. Otherwise, including when no
     * row exists, the whole row is deleted. Example: path /a.jpg is gone, preview /b.jpg exists,
     * called for the image path column: image_path becomes the marker and the row stays.
     */
    private fun clearMissingImage(id: String, column: String, imagePathData: ImagePathData?) {
        var data = imagePathData
        if (data == null) data = findImageByIdentifier(id)
        if (data != null) {
            // All three paths are checked whichever column is being cleared.
            val filePaths = listOf(data.imageCachedPath, data.imageCachedPreviewPath, data.imageCachedPlaylistPath)
            for (imagePath in filePaths) {
                if (imagePath.isNullOrEmpty()) continue
                if (imagePath != image_path_not_found && File(imagePath).exists()) {
                    // image still exists
                    val cv = ContentValues()
                    cv.put(column, image_path_not_found)
                    cv.put(image_hash_column, null as String?)

                    database.update(image_table, cv, "$identifier_column = ?", arrayOf(id))
                    return
                }
            }
        }
        // Reached only when there is no data or none of the listed files exists on disk.
        deleteImage(id)
    }

    fun updatePlaylistPath(id: String, imagePathData: ImagePathData?) {
        clearMissingImage(id, image_playlist_path_column, imagePathData)
    }

    fun findImageBy(selectionColumn: String, selectionId: String): ImagePathData? {
        // selectionColumn is placed into the SQL text and only the value is bound, so callers pass
        // one of the column constants. The index reads below follow this column array, not the
        // table's column order.
        val c = database.query(image_table, arrayOf(image_path_column, image_preview_path_column, image_hash_column, from_gallery_column, image_playlist_path_column),
                "$selectionColumn = ?", arrayOf(selectionId), null, null, null, "1")

        val result = if (c.moveToFirst()) {
            // A stored from_gallery of 1 gives true, and any other value gives false.
            ImagePathData(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) == 1, c.getString(4))
        } else {
            null
        }
        c.close()

        return result
    }

    fun findImageByHash(hash: String?): ImagePathData? {
        // A null or empty hash returns null without running a query.
        return if (hash.isNullOrEmpty()) null else findImageBy(image_hash_column, hash)
    }

    fun findImageByPath(path: String): ImagePathData? {
        // The marker paths return null without running a query.
        if (path == no_media_path || path == deleted_image_path) return null

        val decoded = Uri.decode(path.removePrefix("file://"))

        return findImageBy(image_path_column, decoded)
    }

    fun queryLongColumn(url: String, selectedColumn: String): Long? {
        // Reads one long column from the lyrics_main row for url; selectedColumn goes into the SQL
        // text, so callers pass a column name such as _id or the saved id column. Returns null
        // when the url has no row.
        val cursor = database.query(lyrics_main_table, arrayOf(selectedColumn), "$image_url_column = ?", arrayOf(url), null, null, null, "1")
        val result = if (cursor.moveToFirst()) cursor.getLong(0) else null
        cursor.close()
        return result
    }

    fun findImageByUrl(url: String): ImagePathData? {
        // Marker values return null. The url is matched as given, without the decoding that
        // findImageByPath applies.
        if (url == no_media_path || url == deleted_image_path) return null

        return findImageBy(image_url_column, url)
    }

    fun findImageByIdentifier(key: String): ImagePathData? {
        return findImageBy(identifier_column, key)
    }

    fun deleteImage(id: String) {
        // Deletes only the row; cached files stay on disk, and deleteImageIfUnused is the method
        // that removes files.
        database.delete(image_table, "$identifier_column = ?", arrayOf(id))
    }

    /**
     * Returns false without deleting anything when id has no row or its cached path equals
     * newPath. When at most one row refers to that path, files are deleted: the main file only if
     * it is not from the gallery, and the preview and playlist files whenever set. The row itself
     * stays. Example: two rows sharing /c.jpg give a count of 2, so nothing is deleted and the
     * result is false.
     */
    fun deleteImageIfUnused(id: String, newPath: String?): Boolean {
        val data = findImageByIdentifier(id)
        if (data == null || data.imageCachedPath == newPath) return false

        return if (countImagesByPath(data.imageCachedPath) <= 1) {
            if (!data.isFromGallery) NeoFile.newInstanceCheckSdcard(data.imageCachedPath).delete()
            if (!data.imageCachedPreviewPath.isNullOrEmpty()) NeoFile.newInstanceCheckSdcard(data.imageCachedPreviewPath).delete()
            if (!data.imageCachedPlaylistPath.isNullOrEmpty()) NeoFile.newInstanceCheckSdcard(data.imageCachedPlaylistPath).delete()
            true
        } else false
    }


    fun insertPreset(name: String,
                     band0: Int, band1: Int, band2: Int, band3: Int, band4: Int, band5: Int, band6: Int,
                     band7: Int, band8: Int, band9: Int, band10: Int, band11: Int, band12: Int, band13: Boolean,
                     band14: Boolean, band15: Int,
                     band16: Float, band17: Float, band18: Float, band19: Float,
                     band20: Int, band21: Int,
                     band22: Float, band23: Float, band24: Float,
                     band25: Boolean, db: SQLiteDatabase, isStandart: Boolean, band26: Boolean) {

        // Booleans are stored as 1 or 0.
        val cv = ContentValues()
        cv.put(column_name, name)
        cv.put(column_band_prefix + "0", band0)
        cv.put(column_band_prefix + "1", band1)
        cv.put(column_band_prefix + "2", band2)
        cv.put(column_band_prefix + "3", band3)
        cv.put(column_band_prefix + "4", band4)
        cv.put(column_band_prefix + "5", band5)
        cv.put(column_band_prefix + "6", band6)
        cv.put(column_band_prefix + "7", band7)
        cv.put(column_band_prefix + "8", band8)
        cv.put(column_band_prefix + "9", band9)
        cv.put(column_band_prefix + "10", band10)
        cv.put(column_band_prefix + "11", band11)
        cv.put(column_band_prefix + "12", band12)
        cv.put(column_band_prefix + "13", if (band13) 1 else 0)
        cv.put(column_band_prefix + "14", if (band14) 1 else 0)
        cv.put(column_band_prefix + "15", band15)
        cv.put(column_band_prefix + "16", band16)
        cv.put(column_band_prefix + "17", band17)
        cv.put(column_band_prefix + "18", band18)
        cv.put(column_band_prefix + "19", band19)
        cv.put(column_band_prefix + "20", band20)
        cv.put(column_band_prefix + "21", band21)
        cv.put(column_band_prefix + "22", band22)
        cv.put(column_band_prefix + "23", band23)
        cv.put(column_band_prefix + "24", band24)
        cv.put(column_band_prefix + "25", if (band25) 1 else 0)
        cv.put(is_standart_column, if (isStandart) 1 else 0)
        cv.put(column_band_prefix + "26", if (band26) 1 else 0)


        // name is unique, so with CONFLICT_REPLACE a second insert under the same name replaces
        // the earlier row instead of failing.
        db.insertWithOnConflict(presets_table, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Saves a non-standard preset into this helper's database
    fun savePreset(name: String,
                   band0: Int, band1: Int, band2: Int, band3: Int, band4: Int, band5: Int, band6: Int,
                   band7: Int, band8: Int, band9: Int, band10: Int, band11: Int, band12: Int, band13: Boolean,
                   band14: Boolean, band15: Int,
                   band16: Float, band17: Float, band18: Float, band19: Float,
                   band20: Int, band21: Int,
                   band22: Float, band23: Float, band24: Float,
                   band25: Boolean, band26: Boolean) {
        // Writes through the shared connection with isStandart false. A name equal to a standard
        // preset replaces it, and that row then counts as non-standard.
        insertPreset(name, band0, band1, band2, band3, band4, band5, band6, band7, band8, band9, band10, band11, band12,
                band13, band14, band15, band16, band17, band18, band19, band20, band21, band22, band23, band24,
                band25, database, false, band26)
    }

    fun deletePreset(name: String) {
        // Deletes by exact name, whether the preset is standard or not.
        database.delete(presets_table, "$column_name = ? ", arrayOf(name))
    }

    fun saveNotifPrefs(datas: ArrayList<NotifPrefData>) {
        // Replaces the whole table in one transaction: every row is deleted, then each given
        // preset is inserted. An empty list leaves the table empty.
        database.beginTransactionNonExclusive()
        database.delete(notif_pref_table, null, null)
        for (npd in datas) {
            insertNotifPref(npd, database)
        }
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    fun readNotifPrefsFrom(db: SQLiteDatabase, version: Int): ArrayList<NotifPrefData> {
        val presets = ArrayList<NotifPrefData>()
        // Takes db so onUpgrade can read the table before the database field is set; version is
        // passed into every NotifPrefData built here.
        val cursor = db.query(notif_pref_table, null, null, null,
                null, null, null)
        if (cursor.moveToFirst()) {
            do {
                presets.add(NotifPrefData(cursor, version))
            } while (cursor.moveToNext())
        }
        cursor.close()

        return presets
    }

    fun saveWidgetPrefs(datas: ArrayList<WidgetPrefData>, name: String) {
        database.beginTransactionNonExclusive()
        // name is a widget name, and the table is widget_table_prefix plus name; its rows are
        // deleted and reinserted in one transaction.
        database.delete(widget_table_prefix + name, null, null)
        datas.forEach { widgetData ->
            insertWidgetPref(widgetData, database, name)
        }
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    fun insertWidgetPrefs(wd: WidgetPrefData, db: SQLiteDatabase) {
        // Inserts the same data into all five widget tables; each insertWidgetPref call keeps only
        // the slots that table has.
        insertWidgetPref(wd, db, Widget4x1_1.widgetName)
        insertWidgetPref(wd, db, Widget4x1_2.widgetName)
        insertWidgetPref(wd, db, Widget4x2.widgetName)
        insertWidgetPref(wd, db, Widget3x1.widgetName)
        insertWidgetPref(wd, db, Widget3x3.widgetName)
    }

    fun insertNotifPref(npd: NotifPrefData, db: SQLiteDatabase) {
        val cv = ContentValues()

        cv.put("_display_name", npd.title)
        cv.put("wnotif_background", npd.backgroundColor)
        cv.put("wnotif_art_color", npd.artColor)
        cv.put("wnotif_icons", npd.iconsColor)
        cv.put("wnotif_text_bold0", if (npd.textBold0) 1 else 0)
        cv.put("wnotif_text_italic0", if (npd.textItalic0) 1 else 0)
        cv.put("wnotif_text_font0", npd.textFont0)
        cv.put("wnotif_text_size0", npd.textSize0)
        cv.put("wnotif_text_line0", npd.textLine0)
        cv.put("wnotiof_text_color0", npd.notifTextColor0)
        cv.put("wnotif_text_bold1", if (npd.textBold1) 1 else 0)
        cv.put("wnotif_text_italic1", if (npd.textItalic1) 1 else 0)
        cv.put("wnotif_text_font1", npd.textFont1)
        cv.put("wnotif_text_size1", npd.textSize1)
        cv.put("wnotif_text_line1", npd.textLine1)
        cv.put("wnotiof_text_color1", npd.notifTextColor1)
        cv.put("wnotif_text_bold2", if (npd.textBold2) 1 else 0)
        cv.put("wnotif_text_italic2", if (npd.textItalic2) 1 else 0)
        cv.put("wnotif_text_font2", npd.textFont2)
        cv.put("wnotif_text_size2", npd.textSize2)
        cv.put("wnotif_text_line2", npd.textLine2)
        cv.put("wnotiof_text_color2", npd.notifTextColor2)
        cv.put("wnotif_text_bold3", if (npd.textBold3) 1 else 0)
        cv.put("wnotif_text_italic3", if (npd.textItalic3) 1 else 0)
        cv.put("wnotif_text_font3", npd.textFont3)
        cv.put("wnotif_text_size3", npd.textSize3)
        cv.put("wnotif_text_line3", npd.textLine3)
        cv.put("wnotiof_text_color3", npd.notifTextColor3)

        // A row with the same _display_name is replaced instead of duplicated.
        db.insertWithOnConflict(notif_pref_table, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun insertWidgetPref(wd: WidgetPrefData, db: SQLiteDatabase, name: String) {
        val cv = ContentValues()
        cv.put("_display_name", wd.title)
        cv.put(widget_name_column, name)
        cv.put("background", wd.background)
        cv.put(cover_show_column, if (wd.coverShow) 1 else 0)
        cv.put("art_color", wd.artColor)
        cv.put("icons", wd.icons)
        cv.put("text_bold0", if (wd.textBold0) 1 else 0)
        cv.put("text_italic0", if (wd.textItalic0) 1 else 0)
        cv.put("text_font0", wd.textFont0)
        cv.put("text_size0", wd.textSize0)
        cv.put("text_line0", wd.textLine0)
        cv.put("text_color0", wd.textColor0)
        cv.put("text_bold1", if (wd.textBold1) 1 else 0)
        cv.put("text_italic1", if (wd.textItalic1) 1 else 0)
        cv.put("text_font1", wd.textFont1)
        cv.put("text_size1", wd.textSize1)
        cv.put("text_line1", wd.textLine1)
        cv.put("text_color1", wd.textColor1)
        // Slot 2 is written for the two 4x1 tables and the 4x2 table, and slots 3 and 4 for the
        // 4x2 table only; each check accepts either the widgetName or the widgetType form. The 3x1
        // and 3x3 tables have no columns past slot 1, so those are never written for them.
        if (name == Widget4x1_1.widgetName || name == Widget4x1_1.widgetType || name == Widget4x1_2.widgetName
                || name == Widget4x1_2.widgetType || name == Widget4x2.widgetType
                || name == Widget4x2.widgetName) {
            cv.put("text_bold2", if (wd.textBold2) 1 else 0)
            cv.put("text_italic2", if (wd.textItalic2) 1 else 0)
            cv.put("text_font2", wd.textFont2)
            cv.put("text_size2", wd.textSize2)
            cv.put("text_line2", wd.textLine2)
            cv.put("text_color2", wd.textColor2)
            if (name == Widget4x2.widgetName || name == Widget4x2.widgetType) {
                cv.put("text_bold3", if (wd.textBold3) 1 else 0)
                cv.put("text_italic3", if (wd.textItalic3) 1 else 0)
                cv.put("text_font3", wd.textFont3)
                cv.put("text_size3", wd.textSize3)
                cv.put("text_line3", wd.textLine3)
                cv.put("text_color3", wd.textColor3)
                cv.put("text_bold4", if (wd.textBold4) 1 else 0)
                cv.put("text_italic4", if (wd.textItalic4) 1 else 0)
                cv.put("text_font4", wd.textFont4)
                cv.put("text_size4", wd.textSize4)
                cv.put("text_line4", wd.textLine4)
                cv.put("text_color4", wd.textColor4)
            }
        }

        // A row with the same _display_name in this table is replaced.
        db.insertWithOnConflict(widget_table_prefix + name, null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun readWidgetPrefs(name: String): ArrayList<WidgetPrefData> {
        val datas = ArrayList<WidgetPrefData>()
        val cursor = database.query(widget_table_prefix + name, null, null, null,
                null, null, null)
        if (cursor.moveToFirst()) {
            do {
                // WidgetPrefData also gets name, the same key that chose the table.
                datas.add(WidgetPrefData(cursor, name))
            } while (cursor.moveToNext())
        }
        cursor.close()

        return datas
    }

    fun readNotifPrefs(): ArrayList<NotifPrefData> {
        // Reads through the shared connection with the current data_version.
        return readNotifPrefsFrom(database, data_version)
    }

}
