/*
 * Opens a track search category as a TracksLocalFragment. createFragment works on a clone of the
 * category state: it clears previousFilter and previousFragmentInSearch, sets queueModified to
 * zero, logs the clone and passes it to the new fragment.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.AppLogger

class LocalAudioSearchCategory(
        title: String?,
        searchDisplayItems: AbsAudios<*>,
        visible: Boolean,
        state: AbsState<*>
) : ListSearchCategory(title, searchDisplayItems, visible, state) {

    override fun createFragment(): BaseFragment {
        val clone = state.clone()

        clone.previousFilter = null
        clone.previousFragmentInSearch = null
        clone.queueModified = 0

        AppLogger.warn("LocalAudioSearchCategory state = $clone")
        return TracksLocalFragment().setState(clone)
    }
}
