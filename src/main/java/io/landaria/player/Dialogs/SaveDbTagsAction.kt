/*
 * Builds a VkAudio carrying edited tag values, writes it through VkDB.updateAudio and appends it
 * to the shared list.
 */
package io.landaria.player.Dialogs

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB

class SaveDbTagsAction(
        private val tagInfo: Array<String>,
        private val audioList: MutableList<AbsAudio>
) : Function1<VkAudio, Unit> {

    override fun invoke(audio: VkAudio) = saveTag(audio)

    private fun saveTag(audio: VkAudio) {
        // tagInfo needs at least three entries: [1], [0] and [2] go into the first, fourth and
        // last constructor arguments. Owner id, audio id and the other fields are copied unchanged
        // from the original.
        val newAudio = VkAudio(tagInfo[1], audio.ownerId, audio.audioId,
                tagInfo[0], audio.coverUrl, audio.durationSec,
                audio.lyricsId, audio.oldUrl, audio.hash, audio.availableToPlay, audio.duration,
                tagInfo[2])
        VkDB.instance.updateAudio(newAudio)
        audioList.add(newAudio)
    }
}
