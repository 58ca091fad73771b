/*
 * Opens a search category as a TracksVkFragment. The fragment gets a clone of the category's state
 * with previousFragmentInSearch and previousFilter cleared and queueModified set to 0.
 */
package io.landaria.player.Datas.local

import io.landaria.player.Datas.ListSearchCategory
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.vk.fragments.TracksVkFragment

class TracksVkOpener(title: String?, searchDisplayItems: AbsAudios<*>, searchable: Boolean, state: AbsState<*>)
    : ListSearchCategory(title, searchDisplayItems, searchable, state) {

    override fun createFragment(): BaseFragment {
        val stateCloned = state.clone()
        with(stateCloned) {
            previousFragmentInSearch = null
            previousFilter = null
            queueModified = 0
        }

        return TracksVkFragment().setState(stateCloned)
    }
}
