/*
 * Base list fragment for local-media screens whose data is a CursorDataList held by a
 * CursorViewModel. The base class's untyped onDataLoaded and onDataChanged callbacks are cast here
 * and sent to loadData and updateData. loadData shows the list, or an empty view when it has no
 * rows. updateData passes the first list to the subclass's setData, because no adapter exists yet.
 * Later lists get the adapter's state carried over, the old cursor list closed and the new list
 * swapped in.
 */
package io.landaria.player.Fragments.local

import android.arch.lifecycle.ViewModelProviders
import android.view.View
import android.widget.AdapterView
import io.landaria.player.Adapters.CursorAdapter
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.local.CursorDataList
import io.landaria.player.Datas.local.CursorViewModel
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils

abstract class AbsLocalFragment<ADAPTER: CursorAdapter<DATA_ITEM, *>, DATA_ITEM: LocalItem>: AbsListFragment() {
    override val isSearchEnabled: Boolean = false

    override fun createSearchFragment(): SearchResultFragment = LocalSearchResultFragment()

    /**
     * The cast is unchecked: the CursorViewModel is assumed to hold a CursorDataList of DATA_ITEM.
     */
    override fun createViewModel(): DataViewModel<CursorDataList<DATA_ITEM>> {
        @Suppress("UNCHECKED_CAST")
        return ViewModelProviders.of(this).get(CursorViewModel::class.java) as DataViewModel<CursorDataList<DATA_ITEM>>
    }

    override fun onScanClick(view: View) {
        // A scan that is already running is reported as an error, but the rescan is still
        // requested.
        if (MediaScanner.isScanning()) {
            Errors.report(IllegalStateException())
        }
        mainActivity!!.rescan()
    }

    protected abstract fun setData(data: CursorDataList<DATA_ITEM>)

    open fun loadData(data: CursorDataList<DATA_ITEM>, isInvalidate: Boolean, scrollTo0: Boolean) {
        super.onDataLoaded(data, isInvalidate, scrollTo0)
        // When external storage is not mounted, a reload is started on top of showing the data
        // that just arrived.
        if (!FileUtils.isExternalStorageMounted()) {
            reloadData()
        }
        // An empty list shows nothing_found along with emptyText, which subclasses can override.
        if (!data.isEmpty()) {
            showContent(data)
        } else {
            showEmptyView(R.string.nothing_found, emptyText)
        }
    }

    override fun onDataChanged(data: Any) {
        @Suppress("UNCHECKED_CAST")
        updateData(data as CursorDataList<DATA_ITEM>)
    }

    override fun onDataLoaded(data: Any, isInvalidate: Boolean, scrollTo0: Boolean) {
        @Suppress("UNCHECKED_CAST")
        loadData(data as CursorDataList<DATA_ITEM>, isInvalidate, scrollTo0)
    }

    override fun restoreSelection(reloaded: Boolean, invalidate: Boolean, action: Int?, positions: ArrayList<Int>?) {
        // When exactly one position is invalidated, that item is refreshed in the adapter before
        // the base restore; null or multiple positions go straight to super.
        if (invalidate && positions != null && positions.size == 1) {
            @Suppress("UNCHECKED_CAST")
            val cursorAdapter = adapter as CursorAdapter<DATA_ITEM, *>?
            cursorAdapter?.updateItem(positions[0])
        }
        super.restoreSelection(reloaded, invalidate, action, positions)
    }

    // The state is carried over from the old list before its cursor is closed
    @Suppress("UNCHECKED_CAST")
    protected open fun updateData(data: CursorDataList<DATA_ITEM>) {
        // On the first data arrival there is no adapter yet, so the subclass builds it through
        // setData.
        if (adapter == null) {
            setData(data)
        } else {
            (adapter!! as CursorAdapter<DATA_ITEM, *>).applyState(buildState(data))
            ((adapter!! as CursorAdapter<DATA_ITEM, *>).items as CursorDataList<DATA_ITEM>).close()
            (adapter!! as CursorAdapter<DATA_ITEM, *>).swapData(data)
        }
    }

    override fun onItemSelected(position: Int) {
    }

    override fun onRefresh() {
        reloadData()
    }

    protected open val emptyText: String get() = getString(R.string.nothing_found_pull)

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // Returning true consumes the long click, so a normal click does not follow; the popup
        // menu is anchored to the row's imageDots view.
        val listAdapter = adapter!!
        listAdapter.showPopupMenu(position, view.findViewById(R.id.imageDots))
        return true
    }
}
