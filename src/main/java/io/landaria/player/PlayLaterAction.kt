package io.landaria.player

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios

class PlayLaterAction(private val list: List<AbsAudio>) : (AbsAudios<*>) -> Unit {

    override fun invoke(audios: AbsAudios<*>) {
        appendToPlaylist(audios)
    }

    /**
     * The list is fixed at construction; every call passes that same list to setItems.
     */
    fun appendToPlaylist(audios: AbsAudios<*>) {
        audios.setItems(list)
    }
}
