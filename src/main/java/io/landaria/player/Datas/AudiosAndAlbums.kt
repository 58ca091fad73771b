/*
 * Pairs a track list with its albums; as an ItemProvider it returns that same track list.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.LocalAudios

class AudiosAndAlbums(private val audios: LocalAudios, val albums: List<LocalAlbum>) :
        ItemProvider<LocalAudios> {

    override fun createItem(): LocalAudios = audios
}
