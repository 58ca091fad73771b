/*
 * Scrolls an AbsListView by a pixel offset when run. It uses scrollListBy on API 19 and later and
 * reflection on older versions. ViewUtils.scrollListBy posts it to the list's queue.
 */
package io.landaria.player.Utils

import android.os.Build
import android.widget.AbsListView

internal class ListScrollRunnable(private val view: AbsListView, private val offset: Int) : Runnable {
    override fun run() {
        if (Build.VERSION.SDK_INT >= 19) {
            view.scrollListBy(offset)
        } else {
            // До API 19 scrollListBy нет, вызываем скрытый trackMotionScroll через рефлексию
            try {
                val trackMotionScroll = AbsListView::class.java
                        .getDeclaredMethod("trackMotionScroll", Integer.TYPE, Integer.TYPE)
                trackMotionScroll.setAccessible(true)
                // The offset is negated and passed as both arguments. Any failure in the lookup or
                // the call is swallowed, and the list then stays where it was.
                trackMotionScroll.invoke(view, -offset, -offset)
            } catch (ignored: Exception) {
            }
        }
    }
}
