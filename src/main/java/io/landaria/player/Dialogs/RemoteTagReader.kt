/*
 * Requests remote tags for a VkAudio owned by the current user and returns a 9-slot array that
 * RemoteTagsConsumer fills from the response.
 */
package io.landaria.player.Dialogs

import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.helpers.VkDB

class RemoteTagReader(
        private val dialog: TagsDialog
) : Function1<VkAudio, Array<String?>> {
    override fun invoke(audio: VkAudio) = readRemoteTags(audio)

    private fun readRemoteTags(audio: VkAudio): Array<String?> {
        val ss = arrayOfNulls<String>(9)
        val result: VkAudio
        val cached = VkDB.instance.findCachedByAudio(audio)
        if (cached != null) {
            // When cached copies exist, the first one owned by the current user is used; if none
            // is owned, an all-null array is returned and no request is made.
            result = cached.firstOrNull { v ->
                v.isOwnedByCurrentUser()
            } ?: return ss
        } else {
            if (!audio.isOwnedByCurrentUser()) return ss
            result = audio
        }
        // The returned array is the same one handed to the consumer, so slots 0, 1 and 3 are set
        // only when the Observable emits. If it emits later, they are still null on return.
        VkApi.getAudioTags(result).subscribe(RemoteTagsConsumer(dialog, ss), RemoteTagErrorLogger)
        return ss
    }
}
