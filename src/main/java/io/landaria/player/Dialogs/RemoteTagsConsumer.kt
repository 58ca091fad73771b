/*
 * Stores received remote tag data on the dialog as vkPlaylist and copies its artist, title and
 * genre name into slots 0, 1 and 3 of the shared array. A null emission changes nothing.
 */
package io.landaria.player.Dialogs

import io.reactivex.functions.Consumer
import io.landaria.player.vk.data.VkTagData

class RemoteTagsConsumer(
        private val dialog: TagsDialog,
        private val ss: Array<String?>
) : Consumer<VkTagData?> {
    override fun accept(d: VkTagData?) {
        d?.let {
            dialog.vkPlaylist = it
            ss[0] = dialog.vkPlaylist!!.artist
            ss[1] = dialog.vkPlaylist!!.title
            ss[3] = dialog.vkPlaylist!!.genreName
        }
    }
}
