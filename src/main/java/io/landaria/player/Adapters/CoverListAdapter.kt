/*
 * Keeps a list of items behind a list adapter, together with a map of cover lists keyed by a long
 * id. Data positions index the item list directly, and the base class adds spacer rows on top.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.widget.AbsListView
import io.landaria.player.Helpers.actioncontroller.ContextMenuController

abstract class CoverListAdapter<ITEM, VIEW_HOLDER : AbsListViewAdapter.ItemHolder>(
        context: Context,
        private var items: List<ITEM>,
        actionController: ContextMenuController?,
        view: AbsListView?,
        val covers: MutableMap<Long, List<String>> = LinkedHashMap()
) : AbsListViewAdapter<VIEW_HOLDER>(context, actionController, view) {

    override val dataCount: Int
        get() = getItems().size

    override fun getItem(position: Int) = getItemAt(position)

    override fun getItemId(position: Int): Long {
        return 0
    }

    open fun getItemAt(position: Int) = getItems()[position]

    /**
     * The base returns null, so removeCover does nothing unless a subclass maps positions to cover
     * ids.
     */
    protected open fun getCoverId(position: Int) : Long? {
        return null
    }

    /**
     * Replaces the list and refreshes the view; setItems alone swaps the list without a refresh.
     */
    open fun updateItems(items: List<ITEM>) {
        setItems(items)
        notifyDataSetChanged()
    }

    open fun setItems(items: List<ITEM>) {
        this.items = items
    }

    open fun getItems(): List<ITEM> = items

    fun removeCover(position: Int) {
        getCoverId(position)?.let { covers.remove(it) }
    }
}
