/*
 * Creates and queries playlists through playlistDB(), wrapping each database call in an RxJava
 * Observable that runs only on subscription.
 */
package io.landaria.player.Helpers

import io.reactivex.Observable
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.plugin.DataSource

class PlaylistRepository : AbsPlaylistCreator() {

    /**
     * Returns the count of default playlists from the database.
     */
    override val sourceType: Int
        get() = playlistDB().countDefaultPlaylist()

    override fun hasPlaylist(playlistName: String): Observable<Boolean> =
            Observable.fromCallable { playlistDB().playlistExists(playlistName) }

    /**
     * The scan check runs at call time, so a running scan throws to the caller directly rather
     * than through onError. The elements must be LocalAudio. The list cast is unchecked, so a
     * wrong element fails only when it is read. On subscription, the playlist row is inserted
     * first so its id can link the audios, then clearPlaylist(0) runs, and a state with the new id
     * as a string is emitted.
     */
    override fun createPlaylist(playlistName: String, audioList: List<AbsAudio>): Observable<AbsState<*>> {
        if (MediaScanner.isScanning()) {
            throw IllegalArgumentException("Scan is running")
        }
        return Observable.fromCallable {
            val playlistId = playlistDB().insertPlaylist(playlistName)

            playlistDB().insertAudios(audioList as List<LocalAudio>, playlistId, false)
            playlistDB().clearPlaylist(0)

            LocalState(DataSource.ItemType.PLAYLIST, playlistName, null, null, playlistId.toString())
        }
    }
}
