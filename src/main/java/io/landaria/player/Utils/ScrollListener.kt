/*
 * Turns AbsListView scroll callbacks into a direction and a pixel distance by comparing the first
 * visible child with the one seen on the previous callback. The baseline lives in Ref holders that
 * ViewUtils.setScrollListener shares with ScrollTouchListener, so it persists between callbacks.
 * When the list goes idle the baseline is cleared, and the next onScroll only records a new one.
 * The callback gets (isDown, offset, true) while scrolling and (true, 0, false) when scrolling
 * stops.
 */
package io.landaria.player.Utils

import android.widget.AbsListView
import android.widget.ListView
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Helpers.AppLogger
import kotlin.jvm.internal.Ref

class ScrollListener(
        private val listView: AbsListView,
        private val lastFirstVisibleItem: Ref.IntRef,
        private val lastTop: Ref.ObjectRef<Int?>,
        private val lastHeight: Ref.ObjectRef<Int?>,
        private val lastScrollState: Ref.ObjectRef<Int?>,
        private val isUserTouch: Ref.BooleanRef,
        fragment: AbsListFragment<*, *, *>,
        onTouchScrollListener: (isDown: Boolean, offset: Int?, setListener: Boolean) -> Unit
) : AbsListView.OnScrollListener {

    private val fragment = fragment
    private val onTouchScrollListener = onTouchScrollListener

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        var offset: Int? = null

        AppLogger.debug("#ActionBarScroll scrollListener: firstVisibleItem = $firstVisibleItem, visibleItemCount = $visibleItemCount, totalItemCount = $totalItemCount")
        // With no children, nothing is recorded or reported.
        listView.getChildAt(0)?.let {
            var isDown: Boolean? = null

            if (firstVisibleItem != lastFirstVisibleItem.element && lastFirstVisibleItem.element != -1) {
                isDown = firstVisibleItem > lastFirstVisibleItem.element
            }

            // Only ListView has dividers, so other list types count 0.
            val dividerHeight = if (listView is ListView) listView.dividerHeight else 0

            val columnCount = listView.getColumnCount()
            if (lastFirstVisibleItem.element != -1) {
                // Смещение считаем по положению и высоте первого видимого элемента
                when (firstVisibleItem - lastFirstVisibleItem.element) {
                    // Same first item, so the direction comes from how its top moved. For example,
                    // lastTop -10 and top -30 give isDown true and offset 20.
                    0 -> {
                        if (lastTop.element != it.top) {
                            isDown = lastTop.element!! > it.top
                        }
                        offset = Math.abs(lastTop.element!! - it.top)
                    }
                    // + columnCount нужно как раз из-за GridView
                    columnCount -> {
                        // The first row scrolled out: the visible rest of the old item, plus the
                        // divider, plus how far the new item is already in. For example,
                        // lastHeight 100, lastTop -80, top -10 and divider 2 give 20 + 2 + 10 =
                        // 32. Larger jumps leave offset null.
                        offset = lastHeight.element!! + lastTop.element!! - it.top + dividerHeight
                    }
                    -columnCount -> {
                        // A row came back in above. For example, a new item with height 100 and
                        // top -90, with lastTop -5 and divider 2, gives 10 + 2 + 5 = 17.
                        offset = it.height + it.top - lastTop.element!! + dividerHeight
                    }
                }

            }
            // These are set together here and cleared together on idle, so lastTop and lastHeight
            // are non-null whenever lastFirstVisibleItem is not -1. The !! above rely on this.
            lastFirstVisibleItem.element = firstVisibleItem
            lastHeight.element = it.height
            lastTop.element = it.top

            AppLogger.debug("#ActionBarScroll scrollListener: isDown = $isDown, offset = $offset, lastScrollState = ${lastScrollState.element}, isUserTouch = ${isUserTouch.element}")

            // A null offset, from a jump of several rows, is still reported; an offset of zero is
            // not.
            if (isDown != null && (offset == null || offset != 0)) {
                // Проверяем и по lastScrollState, и по isUserTouch
                if ((lastScrollState.element == null || lastScrollState.element != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || isUserTouch.element)) {
                    if (fragment.isTopFragment()) {
                        onTouchScrollListener(isDown!!, offset, true)
                    }
                }
            }
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        AppLogger.debug("#ActionBarScroll scrollListener: scrollState = $scrollState")
        // A fling is recorded only when it follows a touch scroll. A fling that starts while the
        // state is idle keeps reporting blocked unless a finger is down.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            if (lastScrollState.element != null && lastScrollState.element == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                lastScrollState.element = scrollState
            }
        } else {
            lastScrollState.element = scrollState
        }
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            onTouchScrollListener(true, 0, false)
            lastFirstVisibleItem.element = -1
            lastHeight.element = null
            lastTop.element = null
        }
    }
}
