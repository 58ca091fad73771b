/*
 * Base for list screens driven by a VkState that carries its own back stack of previous states.
 * Loaded lists go to onDataReceived, or an empty result shows a nothing-found title. Going back
 * pops a state and picks the screen to show from that state's filter and itemId. restoreState
 * needs a VkState under "extra.state" in the arguments.
 */
package io.landaria.player.vk.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.R
import io.landaria.player.vk.plugin.VkState

abstract class AbsVkFragment<DATA, ADAPTER : CoverListAdapter<DATA, *>> :
        AbsListFragment<VkState, ADAPTER, List<DATA>>() {

    /**
     * Always true, so isRefreshAllowed always allows refresh.
     */
    private val searchEnabled = true

    override fun isRefreshAllowed(): Boolean {
        return searchEnabled
    }

    override fun getBackFragment(): Fragment? {
        if (!state.hasPrevious()) return null

        // The previous state is popped and applied before the fragment is chosen, because the
        // choice below reads itemId and filter from the restored state.
        val previous = state.popPrevious() ?: return null
        state = previous

        // Chooses the fragment for the restored state by its item id
        val fragment: BaseFragment? =
            if (state.filter != null) {
                when (state.itemId) {
                    19 -> ProfilesVkFragment()
                    20 -> ProfilesVkFragment2()
                    else -> VkSearchResultFragment()
                }
            } else when (state.itemId) {
                7 -> VkTabsFragment()
                9 -> VkTabsFragment()
                12 -> VkTabsFragment()
                21 -> VkNewsTabsFragment()
                22 -> VkNewsTabsFragment()
                24 -> ProfilesVkFragment()
                25 -> ProfilesVkFragment2()
                else -> null
            }

        // When no fragment matches, such as no filter and itemId 8, the superclass decides, and
        // the state has already been popped.
        return fragment?.setState(state) ?: super.getBackFragment()
    }

    override fun createSearchFragment(): SearchResultFragment =
            VkSearchResultFragment()

    override fun onDataLoaded(data: List<DATA>, refresh: Boolean, cached: Boolean) {
        super.onDataLoaded(data, refresh, cached)
        // An empty list skips onDataReceived and shows the empty message through runOrRefresh.
        if (data.size > 0) {
            onDataReceived(data)
        } else {
            runOrRefresh {
                showTitleRes(R.string.empty_json,
                        getString(R.string.nothing_found_pull))
            }
        }
    }

    override fun isTabletLayout(): Boolean {
        // Any screen that has a previous state reports the tablet layout.
        return state.hasPrevious() || super.isTabletLayout()
    }

    override fun onItemSelected(position: Int) {}

    override fun restoreState(bundle: Bundle?) {
        super.restoreState(bundle)
        // Throws if the arguments or the state are missing, and the cast fails if the stored value
        // is not a VkState.
        val state = arguments!!.getParcelable<Parcelable>("extra.state")!!
        this.state = state as VkState
    }

    override fun onDismiss() {}

    override fun onBackPressed(): Boolean {
        val backPressed = super.onBackPressed()
        // Only when the superclass does not handle back does the state step back one level; a null
        // pop keeps the current state.
        if (!backPressed) {
            state.popPrevious()?.let { state = it }
        }
        return backPressed
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long): Boolean {
        // The check against false also skips a null adapter, and the position is turned into a
        // data position before selecting.
        if (adapter?.isTopSpacerPosition(i) == false) {
            adapter!!.selectItem(adapter!!.toDataPosition(i), view.findViewById(R.id.imageDots))
        }
        // Returns true in every case, so each long click is consumed.
        return true
    }
}
