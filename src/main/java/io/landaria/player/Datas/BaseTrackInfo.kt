package io.landaria.player.Datas

import io.reactivex.Observable

/**
 * Defaults for track sources with no metadata: null album, artist and path, position 0, an empty
 * title, and always playing.
 */
abstract class BaseTrackInfo : PlayerDataSource {

    override fun getAlbum(): String? = null

    override fun getArtist(): String? = null

    override fun getPath(): String? = null

    override fun getPosition(): Int = 0

    override fun observeTitle(): Observable<String> = Observable.just("")

    override fun isPlaying() = true

}
