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
     * The tracks become the queue and play from index (a found track that plays already goes on);
     * then the fragment is added.
     */
    fun applyFragmentChange() {
        activity.changePlaylistGlobally(
            LocalAudios(state, localAudios.element),
            index.element,
            continue_ = found.element,
            createQueue = true,
            startService = true
        )
        activity.addFragmentWithAnimation(fragment)
    }
}
