/*
 * Keeps an audio list in a mutable ArrayList, items2, which items, size and the getters read.
 * Every move, insert or replacement ends with notifyChanged. When this list is the one
 * PlayingService plays, moves and single inserts can also shift PlayingService.indexTrack.
 */
package io.landaria.player.plugin

import io.landaria.player.Datas.DataMarker
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Services.PlayingService

/**
 * An audio list held in memory. When indexTrack is set and this list is playing, moves and
 * inserts keep the playing index on the same track.
 */
abstract class AudioList<T : AbsAudio>(state: AbsState<*>, list: List<T>) : AbsAudios<T>(state) {

    var items2: ArrayList<T> = ArrayList(list)

    override val items: List<T>
        get() = items2

    override fun size() = items2.size

    override fun get(i: Int): DataMarker = items2[i]

    override fun getItem(position: Int): T = items2[position]

    override fun positionOf(audio: AbsAudio) = items2.indexOf(audio)

    override fun moveItem(from: Int, to: Int, indexTrack: Boolean) {
        // This is an identity check, not equality: only the exact instance PlayingService holds is
        // adjusted. The new index is set before items2 changes.
        if (indexTrack && this === PlayingService.audios) {
            PlayingService.indexTrack = getPositionAfterMove(from, to)
        }
        items2.add(to, items2.removeAt(from))
        notifyChanged()
    }

    override fun insertItem(position: Int, audio: T, indexTrack: Boolean) {
        // With the playing index at 3, inserting at 3 or earlier moves it to 4; inserting at 4
        // leaves it at 3.
        if (indexTrack && this === PlayingService.audios && position <= PlayingService.indexTrack) {
            PlayingService.indexTrack++
        }
        items2.add(position, audio)
        notifyChanged()
    }

    @Suppress("UNCHECKED_CAST")
    override fun insertItems(position: Int, audios: List<*>) {
        items2.addAll(position, audios as List<T>)
        notifyChanged()
    }

    override fun assignFrom(audios: AbsAudios<T>) {
        // Makes a fresh copy, so later edits here leave the other list untouched.
        items2 = ArrayList(audios.items)
        notifyChanged()
    }

    @Suppress("UNCHECKED_CAST")
    override fun setItems(items: List<*>) {
        items2 = ArrayList(items as List<T>)
        notifyChanged()
    }

    override fun removeItem(position: Int) {
        items2.removeAt(position)
    }
}
