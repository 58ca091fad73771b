/*
 * Applies a newly chosen playlist state. The state is saved, and the queue's save button and the
 * activity's playlist view are refreshed. The state is then set on the playing service's audios,
 * and two events announce the change to shuffle and playlist listeners.
 */
package io.landaria.player

import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.QueueFragment
import io.landaria.player.Services.PlayingService
import io.landaria.player.vk.plugin.VkState
import org.greenrobot.eventbus.EventBus

class PlaylistStateSelectedCallback(private val provider: PlaylistCallbackProvider) : (AbsState<*>) -> Unit {

    override fun invoke(state: AbsState<*>) {
        onStateSelected(state)
    }

    fun onStateSelected(state: AbsState<*>) {
        val vkState = state as? VkState

        // Only a VkState gets pushEmpty; any other state skips this step.
        vkState?.pushEmpty()

        state.saveState(false)

        val queueFragment: QueueFragment? = provider.activity.queueFragment
        queueFragment?.updateSaveButton()

        provider.activity.onPlaylistUpdated()

        // The service's state is swapped only after the UI refresh, so the events below see the
        // new state.
        PlayingService.audios.state = state

        // The two events go out in this order on the default EventBus: shuffle first, then the
        // playlist change.
        EventBus.getDefault().post(BundleBuilder("io.stelio.player.action.service-should-notify-shuffle"))
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.PlaylistChanged"))
    }
}
