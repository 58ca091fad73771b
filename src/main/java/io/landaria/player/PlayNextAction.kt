/*
 * Queues a fixed list of tracks to play after the current one.
 */
package io.landaria.player

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Services.PlayingService

class PlayNextAction(private val list: List<AbsAudio>) : (AbsAudios<*>) -> Unit {

    override fun invoke(audios: AbsAudios<*>) {
        insertAfterCurrent(audios)
    }

    fun insertAfterCurrent(audios: AbsAudios<*>) {
        // Example: 5 tracks, current index 2, insert at 3. An empty list inserts at 0. With 3
        // tracks and index 5, the insert is at 2, before the last track.
        val index = if (audios.size() == 0) 0
        else if (audios.size() > PlayingService.indexTrack)
            PlayingService.indexTrack + 1
        else audios.size() - 1

        audios.insertItems(index, list)
    }
}
