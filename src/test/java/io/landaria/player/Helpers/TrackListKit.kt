package io.landaria.player.Helpers

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Dialogs.DialogsFixture
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Utils.FileUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Tracks in the library (files in the storage's Music folder, rows as the scan writes them),
 * the main screen, waits for the program's background work, and a pick in a context menu.
 */
object TrackListKit {

    /** title to album; every track gets the artist "Artist <title>". */
    fun seedTracks(vararg tracks: Pair<String, String>): List<File> {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val dir = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        return tracks.mapIndexed { i, (title, album) ->
            File(dir, "$title.mp3").apply {
                writeBytes(ByteArray(64))
                playlistDB().insertTrack(path, dir.path, album, "Artist $title", "Artist $title", title, 120, 128, 2000, i + 1)
            }
        }
    }

    fun startMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Its list shows rows, an empty library's text or, without storage, the progress it keeps (EmptyLayout).
        idleUntil {
            val list = activity.supportFragmentManager.findFragmentById(R.id.frgmCont_Main) as? AbsListFragment<*, *, *>
            val empty = list?.view?.findViewById<AbsListView>(android.R.id.list)?.emptyView as? ViewGroup
            list?.adapter != null || empty?.visibility == View.VISIBLE && (empty.getChildAt(0).visibility == View.GONE || !FileUtils.isExternalStorageMounted)
        }
        settle()
        return activity
    }

    /** Runs the main looper, giving the io and database threads time, until [done]; by default a fault shows after ~30 s. */
    fun idleUntil(rounds: Int = 600, done: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(rounds) {
            looper.idle()
            if (done()) return
            Thread.sleep(50)
        }
        looper.idle()
    }

    /** Lets the work a step started (main looper, io and database threads) settle. */
    fun settle() = idleUntil(12) { false }

    inline fun <reified T> MainActivity.fragment(): T {
        idleUntil { supportFragmentManager.fragments.any { it is T } }
        return supportFragmentManager.fragments.first { it is T } as T
    }

    /** Taps the ⋮ of the row at [position] (the tag its adapter binds) and picks the entry [itemId]. */
    fun pickFromRowMenu(fragment: AbsListFragment<*, *, *>, position: Int, itemId: Int) {
        val rows = fragment.view!!.findViewById<AbsListView>(android.R.id.list)
        val dots = { (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<View?>(R.id.imageDots) }.firstOrNull { it.tag == position } }
        idleUntil { dots() != null }
        checkNotNull(dots()) { "no ⋮ for row $position" }.performClick()
        settle()
        DialogsFixture.pick(fragment.requireActivity() as MainActivity, itemId)
        settle()
    }
}
