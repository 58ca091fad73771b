/*
 * Presents a playlist's local audios as a named list, taking its name and cover paths from the
 * playlist record.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.main.LocalAudios

class PlaylistAudioData(audios: LocalAudios, private val playlistData: PlaylistData) : AudioListData<LocalAudios>(audios) {

    override val name: String
        get() = playlistData.name!!


    override val iconRes: Int
        get() = 2130772849

    override fun observeItemPaths() = playlistData.getCoverUrls()

}
