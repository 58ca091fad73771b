/*
 * Holds a plain list for a list adapter whose row count is the list size and whose rows are read
 * by index; setItems swaps the list and refreshes the view.
 */
package io.landaria.player.Adapters

import android.content.Context

abstract class SimpleListAdapter<T>(context: Context, private var items: List<T>) :
    BaseListAdapter(context) {

    fun setItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItemAt(position: Int) = items[position]

    fun getItems(): List<T> = items

    override fun getCount() = items.size

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int) = 0L


}
