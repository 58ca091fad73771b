/*
 * Backs local audio lists. URL data comes straight from each item's sourceUrl with no network
 * step. When a playlist is removed and this list's state matches that playlist, the items are
 * reloaded from the playlist database and observers are notified. Copies and derived lists are
 * wrapped with the same LocalState.
 */
package io.landaria.player.Datas.main

import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalListController
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Services.PlayingService
import io.landaria.player.plugin.AudioList
import io.landaria.player.plugin.DataSource.ItemType

class LocalAudios(state: LocalState, items: List<LocalAudio>)
    : AudioList<LocalAudio>(state, items), Cloneable {

    /**
     * Emits a single UrlData at once and ignores withXPlatforms and fromProgress.
     */
    override fun getUrlData(position: Int, withXPlatforms: Boolean, fromProgress: Boolean): ThreadedObservable<UrlData<*>> {
        val audio = items2[position]
        val data = UrlData(audio.sourceUrl, audio)

        return ThreadedObservable.just(data)
    }

    override fun getActionController(fragment: BaseFragment, isMenu: Boolean): SingleActionListController<*> {
        return SingleActionLocalListController(fragment, this, isMenu)
    }

    fun onPlaylistRemoved(playlist: LocalItem) {
        // Equality with a state built from the playlist's title and id decides whether this list
        // belongs to that playlist.
        val toCompare = LocalState(ItemType.PLAYLIST, playlist.title,
                path = playlist.id.toString())
        if (state == toCompare) {

            val current = PlayingService.currentAudio
            items2 = playlistDB().getPlaylist(playlist.id)
            // After the reload, indexTrack is recomputed from the audio that was playing, but only
            // when this is the played list.
            if (PlayingService.audios === this && current != null) {
                PlayingService.indexTrack = positionOf(current)
            }
            notifyChanged()
        }
    }

    override fun createItem() = this

    override fun createWith(list: List<LocalAudio>) = LocalAudios(state as LocalState, list)
    /**
     * copy wraps a new ArrayList built from items2, while createWith passes the given list through
     * unchanged.
     */
    override fun copy() = LocalAudios(state as LocalState, ArrayList<LocalAudio>(items2))

    public override fun clone() = super<AudioList>.clone() as LocalAudios
}
