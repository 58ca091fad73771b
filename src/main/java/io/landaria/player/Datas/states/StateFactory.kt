/*
 * Turns a track list into a QueueInfo whose start position comes from
 * PlayingService.findStartIndex.
 */
package io.landaria.player.Datas.states

import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Services.PlayingService

object StateFactory {

    fun createState(list: AbsAudios<*>, shuffle: Boolean): QueueInfo {
        val indexOfAudios = PlayingService.findStartIndex(list)
        // A negative index such as -1 becomes position 0, with isIndexValid set to false.
        val position = if (0 > indexOfAudios) 0 else indexOfAudios

        return QueueInfo(list, shuffle, position, indexOfAudios >= 0)
    }

    fun isShuffleOrRepeat(mode: Int): Boolean {
        return mode == 1 || mode == 3
    }
}
