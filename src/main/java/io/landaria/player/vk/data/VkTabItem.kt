/*
 * Search category tab for VK state. It builds fragments from a clone of its state, so the tab's
 * own state object is not modified. createFragmentAt remaps some item ids before it hands the
 * state to a tab fragment and to the item at i. createFragment picks one of two profile fragments
 * by item id. Both methods push the current state before they return.
 */
package io.landaria.player.vk.data

import io.landaria.player.Datas.StateSearchCategory
import io.landaria.player.Datas.TrackList
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.vk.fragments.ProfilesVkFragment
import io.landaria.player.vk.fragments.ProfilesVkFragment2
import io.landaria.player.vk.fragments.VkTabsFragment
import io.landaria.player.vk.plugin.VkState

class VkTabItem(title: String?, searchDisplayItems: TrackList, visible: Boolean, state: VkState, currentState: VkState)
    : StateSearchCategory<VkState>(title, searchDisplayItems, visible, state, currentState) {

    override fun createFragmentAt(i: Int): BaseFragment {
        val state = state.clone()

        // For example, itemId 3 becomes 12, 19 becomes 2 and 20 becomes 12; any other id passes
        // through unchanged.
        state.itemId = when (state.itemId) {
            3 -> 12
            19 -> 2
            20 -> 12
            else -> state.itemId
        }

        currentState.pushCurrent()

        // The item at i receives the same remapped clone that the fragment gets.
        items[i].setState(state)

        return VkTabsFragment().setState(state)
    }

    override fun createController(fragment: BaseFragment): ContextMenuController? = null

    override fun createFragment(): BaseFragment {
        val fragment: BaseFragment
        val state = state.clone()

        // Ids 2 and 3 are rewritten to 24 and 25, while 19 and 20 keep their ids; any other id
        // throws before pushCurrent is reached.
        when (state.itemId) {
            2 -> {
                state.itemId = 24
                fragment = ProfilesVkFragment().setState(state)
            }
            3 -> {
                state.itemId = 25
                fragment = ProfilesVkFragment2().setState(state)
            }
            19 -> {
                fragment = ProfilesVkFragment().setState(state)
            }
            20 -> {
                fragment = ProfilesVkFragment2().setState(state)
            }
            else -> {
                throw IllegalStateException()
            }
        }
        currentState.pushCurrent()

        return fragment
    }
}
