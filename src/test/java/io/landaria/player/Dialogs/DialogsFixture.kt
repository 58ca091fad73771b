package io.landaria.player.Dialogs

import android.app.Application
import android.graphics.BitmapFactory
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import io.landaria.player.Adapters.SimpleListAdapter
import io.landaria.player.MainActivity
import io.landaria.player.Tasks.LibraryFixture
import java.net.BindException

/**
 * For the tag, cover and lyrics dialog tests: a list row's context menu and its items, the views of a
 * kind under a view, the replacement servers started once their fixed port is free (another test run
 * on this machine may hold it for a while), and an image pipeline this host can run.
 */
object DialogsFixture {

    /** Long-clicks the list's row at position (as a list of albums opens its menu) and picks the menu item. */
    fun pickFromMenu(activity: MainActivity, list: AbsListView, position: Int, itemId: Int) {
        list.onItemLongClickListener.onItemLongClick(list, list.adapter.getView(position, null, list), position, 0)
        pick(activity, itemId)
    }

    /** Picks the item of the context menu on the screen. */
    fun pick(activity: MainActivity, itemId: Int) {
        LibraryFixture.idle()
        val menu = activity.supportFragmentManager.findFragmentByTag(ContextMenuDialog::class.java.simpleName) as ContextMenuDialog
        val list = views(menu.dialog!!.window!!.decorView, ListView::class.java)[0]
        @Suppress("UNCHECKED_CAST")
        val items = (list.adapter as SimpleListAdapter<MenuItem>).getItems()
        list.performItemClick(null, items.indexOfFirst { it.itemId == itemId }, 0)
        LibraryFixture.idle()
    }

    fun <T : View> views(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it), cls) }
        else -> emptyList()
    }

    fun <T> bound(start: () -> T): T {
        val end = System.currentTimeMillis() + 120000
        while (true) {
            try {
                return start()
            } catch (e: BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }

    /**
     * Fresco as the app sets it up needs its native memory and a decoder that reuses bitmaps, neither of
     * which this host has: Java memory and a plain decode instead.
     */
    fun javaImagePipeline(app: Application) {
        Fresco.shutDown()
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageDecoder { encoded, _, quality, _ ->
                    CloseableStaticBitmap(BitmapFactory.decodeStream(encoded.inputStream), SimpleBitmapReleaser.getInstance(), quality, 0)
                }
                .build())
    }
}
