package io.landaria.player

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios

class PlayLaterAction(private val list: List<AbsAudio>) : (AbsAudios<*>) -> Unit {

    override fun invoke(audios: AbsAudios<*>) {
        appendToPlaylist(audios)
    }

    /**
     * The list is fixed at construction; every call appends that same list after the last track.
     */
    fun appendToPlaylist(audios: AbsAudios<*>) {
        audios.insertItems(audios.size(), list)
    }
}
