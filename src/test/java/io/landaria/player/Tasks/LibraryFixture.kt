package io.landaria.player.Tasks

import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Helpers.playlistDB
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.logging.Level
import java.util.logging.Logger

/**
 * For the library tests: silent PCM WAV files of a given length, tagged through jaudiotagger, in
 * folders chosen as the scan folders; waits for the scan and the lists the program starts; the rows
 * a list shows.
 */
object LibraryFixture {

    init {
        Logger.getLogger("org.jaudiotagger").level = Level.OFF
    }

    fun wav(file: File, seconds: Int, tags: Map<FieldKey, String> = emptyMap()): File {
        val rate = 8000
        val size = rate * seconds
        val b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + size).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        b.put("data".toByteArray()).putInt(size)
        file.parentFile.mkdirs()
        file.writeBytes(b.array())
        if (tags.isNotEmpty()) {
            val audio = AudioFileIO.read(file)
            val tag = audio.tagOrCreateAndSetDefault
            tags.forEach { (key, value) -> tag.setField(key, value) }
            audio.commit()
        }
        return file
    }

    fun tags(title: String, artist: String, album: String, genre: String, track: Int = 1) = mapOf(
            FieldKey.TITLE to title, FieldKey.ARTIST to artist, FieldKey.ALBUM to album, FieldKey.GENRE to genre,
            FieldKey.TRACK to track.toString())

    /**
     * The folders the scan walks (the settings' choice), a mounted storage and an empty library
     * (the playlist database outlives a test).
     */
    fun chooseScanFolder(vararg folders: File) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        App.preferences.edit().putStringSet("scanfolder2", folders.map { it.path }.toSet()).commit()
        clearLibrary()
    }

    fun clearLibrary() {
        playlistDB().resetAllTracks()
        playlistDB().db.execSQL("DELETE FROM tablefolders")
        playlistDB().clearPlaylist(1L)
    }

    /** A full scan of the chosen folders, or the incremental one when the library has tracks. */
    fun scanNow() {
        App.preferences.edit().putInt("last_scan_type", if (playlistDB().isTrackTableEmpty()) 1 else 2).commit()
        MediaScanner().run()
    }

    /** Rows of alltracks, "title|artist|album|genre" ordered by title. */
    fun dbTracks(): List<String> = playlistDB().db.rawQuery(
            "select title, artist, album, composer from alltracks order by title", null).use {
        val rows = ArrayList<String>()
        while (it.moveToNext()) rows += (0..3).joinToString("|") { i -> it.getString(i) }
        rows
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper while the condition (work on other threads) is false, for up to 10 s. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        idle()
        // A scan that replaces the library drops and recreates its table: a look in between fails.
        while (!runCatching(condition).getOrDefault(false) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Until the scan the program started (a fast scan, then the full one) is over: the end of a scan
     * is posted to the main looper, which may start the next one.
     */
    fun awaitScan() {
        val over = { !MediaScanner.isScanning() && App.preferences.getInt("last_scan_type", 0) > 1 }
        val end = System.currentTimeMillis() + 30000
        do {
            waitFor(over)
            idle()
        } while (!over() && System.currentTimeMillis() < end)
        check(over()) { "no scan ended" }
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Clicks the drawer item and waits until its list shows rows. */
    fun open(activity: MainActivity, itemId: Int): AbsListView {
        activity.findViewById<View>(itemId)!!.performClick()
        waitFor { rows(activity).isNotEmpty() }
        return list(activity)
    }

    /** A finger pulls the screen's list down past half its height: the pull-to-refresh gesture. */
    fun pull(activity: MainActivity) {
        val layout = findLayout(activity.window.decorView)!!
        val x = layout.width / 2f
        val t = SystemClock.uptimeMillis()
        for ((i, event) in listOf(MotionEvent.ACTION_DOWN to 2f, MotionEvent.ACTION_MOVE to 40f,
                MotionEvent.ACTION_MOVE to layout.height * 0.8f, MotionEvent.ACTION_UP to layout.height * 0.8f).withIndex()) {
            val loc = IntArray(2).also { layout.getLocationOnScreen(it) }
            val e = MotionEvent.obtain(t, t + i * 50, event.first, x + loc[0], event.second + loc[1], 0)
            activity.window.decorView.dispatchTouchEvent(e)
            e.recycle()
        }
        idle()
    }

    private fun findLayout(v: View): PullToRefreshLayout? = when {
        v is PullToRefreshLayout && v.isShown && v.pullToRefreshAttacher != null -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { findLayout(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    fun content(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.frgmCont_Main)!!

    fun list(activity: MainActivity): AbsListView = find(content(activity).view!!)!!

    private fun find(v: View): AbsListView? = when (v) {
        is AbsListView -> v
        is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** The texts of each row the list's adapter gives (headers and footers included), blank ones left out. */
    fun rows(activity: MainActivity): List<List<String>> {
        val list = list(activity)
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).map { texts(adapter.getView(it, null, list)) }.filter { it.isNotEmpty() }
    }

    /** Clicks the row whose texts hold text; when it opens another list, waits until that one shows. */
    fun clickRow(activity: MainActivity, text: String, opensList: Boolean = true) {
        val list = list(activity)
        val before = rows(activity)
        val position = (0 until list.adapter.count).first { text in texts(list.adapter.getView(it, null, list)) }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        idle()
        if (!opensList) return
        waitFor { list(activity) !== list || rows(activity) != before }
        waitFor { rows(activity).isNotEmpty() }
    }

    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
