package io.landaria.player.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * A ListView adapter that keeps its context and inflates rows into their parent without attaching
 * them. Items default to no object and id 0.
 */
abstract class BaseListAdapter(val context: Context) : BaseAdapter() {

    protected val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    fun inflate(layoutRes: Int, parent: ViewGroup?): View = layoutInflater.inflate(layoutRes, parent, false)

    fun inflateView(layoutRes: Int, parent: ViewGroup?): View = inflate(layoutRes, parent)

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long = 0L
}
