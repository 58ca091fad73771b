package io.landaria.player

import androidx.fragment.app.Fragment
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import kotlin.jvm.internal.Ref

/**
 * The refs are read at invoke time, not at construction, so later writes to them are used.
 */
class ChangeFragmentActionCallback(
    private val activity: MainActivity,
    private val state: LocalState,
    private val localAudios: Ref.ObjectRef<ArrayList<LocalAudio>>,
    private val index: Ref.IntRef,
    private val found: Ref.BooleanRef,
    private val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        applyFragmentChange()
    }

    /**
     * The playlist is switched first, with shuffle always off and the change marked as sent
     * locally; then the fragment is added.
     */
    fun applyFragmentChange() {
        activity.changePlaylistGlobally(
            LocalAudios(state, localAudios.element),
            index.element,
            shuffled = false,
            sameList = found.element,
            localSender = true
        )
        activity.addFragmentWithAnimation(fragment)
    }
}
