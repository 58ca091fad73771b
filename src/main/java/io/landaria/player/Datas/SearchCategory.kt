/*
 * Base for one group of search results, holding a title, a result list, visibility, a state and a
 * lazily built context-menu controller. The companion flattens categories into adapter rows. A
 * non-empty category with a title takes one header row and then one row per item, while empty
 * categories take no rows. countItems and findItem must keep this same layout.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.ContextMenuController

abstract class SearchCategory<STATE : AbsState<*>, RESULTS : DataList>(
        val title: String?,
        val items: RESULTS,
        private val visible: Boolean,
        val state: STATE
) : DataMarker {

    private var controller: ContextMenuController? = null

    fun isVisible() = visible

    abstract fun createFragment(): BaseFragment

    protected abstract fun createController(fragment: BaseFragment): ContextMenuController?

    fun getController(fragment: BaseFragment): ContextMenuController? {
        if (controller == null) {
            controller = createController(fragment)
        }

        return controller
    }

    companion object CategoryHelper {
        /**
         * Categories titled with 3 items, untitled with 2, and titled with 0 give 4 + 2 + 0 = 6
         * rows.
         */
        fun countItems(categories: List<SearchCategory<*, *>>): Int {
            var itemsCount = 0
            for (category in categories) {
                val count = category.items.size()
                if (count == 0) continue

                itemsCount += count
                if (category.title != null) {
                    itemsCount++
                }
            }
            return itemsCount
        }

        /**
         * Uses the same layout as countItems. A header row returns no item. Positions at or
         * past that count throw.
         */
        fun findItem(categories: List<SearchCategory<*, *>>, position: Int): SearchItemResponse {
            var currentPosition = 0

            for (category in categories) {
                val items = category.items
                val count = items.size()
                if (category.title != null && count != 0) {
                    if (currentPosition == position) {
                        return SearchItemResponse(category)
                    }
                    currentPosition++
                }

                // With that same layout, row 4 is the untitled category's item 0 and row 0 is the
                // first header.
                for (i in 0 until count) {
                    if (currentPosition == position) {
                        return SearchItemResponse(category, items[i], i)
                    }
                    currentPosition++
                }
            }

            throw IllegalStateException("can't find item at position $position")
        }
    }

    data class SearchItemResponse(val category: SearchCategory<*, *>, val item: DataMarker? = null, val position: Int = 0)
}
