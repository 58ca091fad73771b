/*
 * After a successful add, switches the add button image and flips the playlist's followed flag.
 * The Boolean result is ignored.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.vk.fragments.NewsVkFragment.PlaylistViewHolder

internal class PlaylistAddSuccessConsumer(private val click: PlaylistAddClickListener) : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        // Uses the followed flag from before the toggle, so the flip must come after this call.
        click.adapter.switchImage((click.holder as PlaylistViewHolder).addButton, click.playlist.isFollowed, true)
        click.playlist.isFollowed = !click.playlist.isFollowed
    }
}
