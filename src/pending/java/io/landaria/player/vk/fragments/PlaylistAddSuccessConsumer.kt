package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.vk.fragments.NewsVkFragment.PlaylistHolder

internal class PlaylistAddSuccessConsumer(private val click: PlaylistAddClickListener) : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        // Uses the added value from before the toggle on the next line, so the order matters.
        click.adapter.setPlaylistImageSelected((click.holder as PlaylistHolder).imageAdd, click.playlist.added, true)
        click.playlist.added = !click.playlist.added
    }
}
