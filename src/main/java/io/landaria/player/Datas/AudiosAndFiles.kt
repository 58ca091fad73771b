/*
 * Pairs a track list with its folders; as an ItemProvider it returns that same track list.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Fragments.local.LocalFolder

class AudiosAndFiles(private val audios: LocalAudios, val files: Array<LocalFolder>) :
        ItemProvider<LocalAudios> {

    override fun createItem(): LocalAudios = audios
}
