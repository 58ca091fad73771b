/*
 * Exposes a playlist's metadata as an audio list data source, with a missing author or description
 * shown as an empty string and the cover list served as an observable of item paths.
 */
package io.landaria.player.vk.data

import io.reactivex.Observable
import io.landaria.player.Datas.AudioListData
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.formatNumber
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.plugin.VkAudios
import java.util.concurrent.Callable

class PlaylistDataSource(audios: VkAudios, val playlistData: PlaylistVk) : AudioListData<VkAudios>(audios) {

    override val name: String
        get() = playlistData.title

    val owner: String
        get() = playlistData.authorName ?: ""

    val description: String
        get() = playlistData.description ?: ""

    val tracksInfo: String?
        get() {
            // With no listen count, the info line is null rather than showing zero; otherwise it
            // is the localized plays label, a colon, then the formatted count.
            val listens = playlistData.listens ?: return null
            return String.format(
                    "%s: %s",
                    ResourceUtils.getStringById(R.string.plays),
                    formatNumber(listens)
            )
        }

    override val iconRes: Int
        get() = R.attr.plus_round_variant_icon

    override fun observeItemPaths(): Observable<List<String>> {
        // fromCallable reads covers only on subscription, so the covers current at that moment are
        // emitted.
        return Observable.fromCallable<List<String>>(Callable { playlistData.covers })
    }

    fun getSource(): String? {
        return playlistData.subtitle
    }
}
