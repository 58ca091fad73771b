/*
 * Handles the Boolean result of adding a playlist: true marks the playlist followed and shows a
 * toast from a fixed resource id, false shows the error toast.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.R
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.vk.api.model.PlaylistVk

class PlaylistAddResultHandler(private val playlist: PlaylistVk) : Consumer<Boolean> {

    override fun accept(result: Boolean) {
        if (result) playlist.isFollowed = true
        if (result)
            ToastHelper.showResource(2131230857)
        else
            ToastHelper.showResource(R.string.error)
    }
}
