/*
 * Hands out a new selection callback on each call, which holds this provider to reach the
 * activity.
 */
package io.landaria.player

import io.landaria.player.Datas.states.AbsState

class PlaylistCallbackProvider(val activity: MainActivity) : () -> (AbsState<*>) -> Unit {

    override fun invoke(): (AbsState<*>) -> Unit {
        return PlaylistStateSelectedCallback(this)
    }
}
