package io.landaria.player.Datas

import io.reactivex.Observable

/**
 * Defaults for track sources with no metadata: null album, artist and path, an empty title, and
 * always playing.
 */
abstract class BaseTrackInfo : PlayerDataSource {

    override val album: String?
        get() = null

    override val artist: String?
        get() = null

    override val path: String?
        get() = null

    override fun observeTitle(): Observable<String?> = Observable.just("")

    override fun isPlaying() = true

}
