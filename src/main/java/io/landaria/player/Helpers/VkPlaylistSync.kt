/*
 * Checks whether the VK account loaded by VkAccount already has a playlist with a given title, and
 * creates one holding given tracks, as RxJava chains over VkApi. Creation runs three requests in
 * order: addPlaylist, a reload of the new playlist by id, owner and edit hash, then savePlaylist
 * with the tracks. The chain ends in one VkState that identifies the playlist, and the nested
 * Function classes are the steps of these chains.
 */
package io.landaria.player.Helpers

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Services.PlayingService
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.plugin.VkAudios
import io.landaria.player.vk.plugin.VkState

class VkPlaylistSync : AbsPlaylistCreator() {

    override fun hasPlaylist(playlistName: String): Observable<Boolean> {
        val musicType = PlayingService.audios
        // Answers false without a request when the playing list is not VK audio or is empty;
        // otherwise its first item is passed to getUserPlaylists.
        if (musicType !is VkAudios || musicType.items.isNullOrEmpty())
            return Observable.just(false)
        return VkApi.getUserPlaylists(VkAccount.load().userId, musicType.get(0) as VkAudio)
                .map(PlaylistNameMatcher(playlistName))
                .onErrorResumeNext(PlaylistCheckErrorHandler(playlistName))
    }

    override fun createPlaylist(playlistName: String, audioList: List<AbsAudio>): Observable<AbsState<*>> {
        return VkApi.addPlaylist(playlistName)
                .flatMap(PlaylistTracksLoader)
                .flatMap<AbsState<*>>(PlaylistTracksAdder(audioList, playlistName))
    }

    private class PlaylistNameMatcher(private val playlistName: String) : Function<List<PlaylistVk>, Boolean> {
        override fun apply(playlistList: List<PlaylistVk>): Boolean {
            // An exact, case-sensitive title match; one matching playlist is enough for true.
            return playlistList.any { playlist -> playlist.title == playlistName }
        }
    }

    private class PlaylistCheckErrorHandler(private val playlistName: String) : Function<Throwable, ObservableSource<out Boolean>> {
        /**
         * Any failure is logged and reported as false, so callers cannot tell an error from a
         * missing playlist.
         */
        override fun apply(throwable: Throwable): ObservableSource<out Boolean> {
            AppLogger.error("An error occurred during checking the existence of the playlist: $playlistName", throwable)
            return Observable.just(false)
        }
    }

    object PlaylistTracksLoader : Function<PlaylistVk, ObservableSource<PlaylistVk>> {
        override fun apply(playlist: PlaylistVk): ObservableSource<PlaylistVk> {
            return loadTracks(playlist)
        }

        fun loadTracks(playlist: PlaylistVk): ObservableSource<PlaylistVk> {
            return VkApi.getPlaylistVk(playlist.id, playlist.ownerId, playlist.editHash)
        }
    }

    class PlaylistTracksAdder(private val audioList: List<AbsAudio>, private val playlistName: String) : Function<PlaylistVk, ObservableSource<VkState>> {
        override fun apply(playlist: PlaylistVk): ObservableSource<VkState> {
            return addTracksToPlaylist(playlist)
        }

        /**
         * The cast does not check elements, so audioList must hold only VkAudio items. Each item
         * savePlaylist emits becomes a VkState with code 26 and the playlist's owner, id and edit
         * hash, and the saved result is dropped.
         */
        @Suppress("UNCHECKED_CAST")
        fun addTracksToPlaylist(playlist: PlaylistVk): ObservableSource<VkState> {
            return VkApi.savePlaylist(playlist.editHash, playlist, audioList as List<VkAudio>)
                    .map {
                        VkState(26, playlistName, id = playlist.ownerId, secondId = playlist.id, accessHash = playlist.editHash)
                    }
        }
    }
}
