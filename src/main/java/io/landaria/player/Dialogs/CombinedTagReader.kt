/*
 * Merges remote and local tag arrays for one audio and adds the cover URL. For a VkAudio, remote
 * tags are read first; when saveToCache(false) returns true, local tags take priority and remote
 * values fill only blank artist, title and genre slots.
 */
package io.landaria.player.Dialogs

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.vk.api.model.VkAudio
import kotlin.jvm.internal.Ref.IntRef

class CombinedTagReader(
        private val remoteTagInfo: RemoteTagReader,
        private val localTagInfo: LocalTagReader,
        private val totalDuration: IntRef
) : Function1<AbsAudio, Array<String?>> {

    override fun invoke(audio: AbsAudio) = readCombinedTags(audio)

    fun readCombinedTags(audio: AbsAudio): Array<String?> {
        val result = if (audio is VkAudio) {
            val ss = remoteTagInfo.invoke(audio)

            if (audio.saveToCache(false)) {
                val ss1 = localTagInfo.invoke(audio)
                if (ss1[0].isNullOrBlank() && ss[0] != null)
                    ss1[0] = ss[0]
                if (ss1[1].isNullOrBlank() && ss[1] != null)
                    ss1[1] = ss[1]
                if (ss1[3].isNullOrBlank() && ss[3] != null)
                    ss1[3] = ss[3]
                ss1
            } else {
                // Only the remote-only branch adds size here, because the local branch adds
                // duration inside LocalTagReader.
                totalDuration.element += audio.size
                ss
            }
        } else
            localTagInfo.invoke(audio)
        // Slot 8 always holds the cover's path or URL.
        result[8] = audio.getCoverUrlSync(false)
        return result
    }
}
