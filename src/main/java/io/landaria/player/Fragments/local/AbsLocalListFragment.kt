/*
 * Shared list behaviour for local-library screens whose data is a CursorList. Non-empty loaded
 * data goes to onDataReceived, and showData routes each list into updateAdapter. On the first
 * list, updateAdapter lets the subclass build the adapter through bindData. After that it closes
 * the adapter's previous list and swaps in the new one. The view model is a LocalDataViewModel
 * scoped to this fragment, and pulling to refresh starts a media rescan.
 */
package io.landaria.player.Fragments.local

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.ViewModelProviders
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.local.LocalDataViewModel
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils

/**
 * Base for local lists whose data arrives as a CursorList; each list is owned by the adapter
 * until a newer one replaces it.
 */
abstract class AbsLocalListFragment<ADAPTER : CoverListAdapter<DATA_ITEM, *>, DATA_ITEM : LocalTrackItem> : AbsListFragment<AbsState<*>, ADAPTER, CursorList<DATA_ITEM>>() {
    private var searchMode = false

    override fun isExtraPaddingEnabled() = searchMode

    override fun createSearchFragment(): SearchResultFragment = LocalSearchResultFragment()

    // A rescan requested while the scanner is still running is reported, but started anyway
    override fun onRefreshStarted(swipeLayout: View?) {
        if (MediaScanner.isScanning())
            Errors.onIgnoredError(IllegalStateException())
        mainActivity!!.rescan()
    }

    protected abstract fun bindData(data: CursorList<DATA_ITEM>)

    abstract fun createActionController(data: CursorList<DATA_ITEM>): ContextMenuController?

    override fun onDataLoaded(data: CursorList<DATA_ITEM>, clear: Boolean, fromCache: Boolean) {
        // The base class handles the load first. An unmounted external storage then switches to
        // the loading state, but the data or empty title below is still applied afterwards.
        super.onDataLoaded(data, clear, fromCache)
        if (!FileUtils.isExternalStorageMounted) {
            showLoadingState()
        }

        if (!data.isEmpty()) {
            onDataReceived(data)
        } else
            showTitleRes(2131230841, emptyMessage)
    }

    override fun showData(data: CursorList<DATA_ITEM>) {
        updateAdapter(data)
    }

    override fun onNeedToRefresh(modified: Boolean, trackRemoved: Boolean, queuePosition: Int?, trackLeft: ArrayList<Int>?) {
        // A cover is dropped from the adapter only when exactly one index is left after a removal.
        // For example, trackLeft [4] removes cover 4, while [4, 7] removes nothing here. The base
        // refresh runs in every case.
        if (trackRemoved && trackLeft != null && trackLeft.size == 1) {
            val adp = adapter
            if (adp != null) {
                adp.removeCover(trackLeft[0])
            }
        }
        super.onNeedToRefresh(modified, trackRemoved, queuePosition, trackLeft)
    }

    /**
     * With no adapter yet, the whole list goes to bindData and no action controller is set here.
     * Otherwise the controller is rebuilt for the new list before the items change.
     */
    protected open fun updateAdapter(data: CursorList<DATA_ITEM>) {
        if (adapter == null) {
            bindData(data)
            return
        }
        val convertedData = createActionController(data)
        adapter!!.actionController = convertedData
        @Suppress("UNCHECKED_CAST")
        val oldData = adapter!!.getItems() as CursorList<DATA_ITEM>
        // The old list is closed before the new one replaces it, so each list stays open only
        // while the adapter holds it.
        oldData.close()
        adapter!!.updateItems(data)
    }

    override fun onItemSelected(position: Int) {
    }

    /**
     * The provider is scoped to this fragment, so the same view model instance survives
     * configuration changes.
     */
    override fun createDataViewModel(): DataViewModel<CursorList<DATA_ITEM>> = ViewModelProviders.of(this).get(LocalDataViewModel::class.java) as DataViewModel<CursorList<DATA_ITEM>>

    override fun onEmpty() {
        showLoadingState()
    }

    /**
     * Returning true consumes the long click, so the adapter's selection anchored on the dots view
     * is the only reaction.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        val adp = adapter!!
        adp.selectItem(position, view.findViewById<View>(R.id.imageDots))
        return true
    }

    protected open val emptyMessage: String
        get() = getString(R.string.nothing_found_pull)
}
