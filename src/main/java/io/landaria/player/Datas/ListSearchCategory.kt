/*
 * Search category whose results are an AbsAudios list. Its context-menu controller comes from that
 * list's getActionController, called with the fragment and true, and subclasses still supply
 * createFragment.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.ContextMenuController

abstract class ListSearchCategory(
        title: String?,
        searchDisplayItems: AbsAudios<*>,
        visible: Boolean,
        state: AbsState<*>
) : SearchCategory<AbsState<*>, AbsAudios<*>>(title, searchDisplayItems, visible, state) {

    override fun createController(fragment: BaseFragment): ContextMenuController =
            items.getActionController(fragment, true)
}
