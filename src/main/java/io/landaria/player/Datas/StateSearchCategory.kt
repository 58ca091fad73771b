/*
 * Search category backed by a TrackList that keeps a second state, currentState, beside its own,
 * and adds createFragmentAt to open a single result.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment

abstract class StateSearchCategory<STATE : AbsState<*>>(
        title: String?,
        searchDisplayItems: TrackList,
        visible: Boolean,
        state: STATE,
        protected val currentState: STATE
) : SearchCategory<STATE, TrackList>(title, searchDisplayItems, visible, state) {

    abstract fun createFragmentAt(position: Int): BaseFragment
}
