/*
 * Flattens a page of feed entries into one audio list: each entry's audios, then its playlist
 * tracks, then the same from each reposted entry in copyHistory.
 */
package io.landaria.player.vk.api.model

fun PagedItemsResponse<Feed>.getTracks(duplicateItems: List<Int>): List<VkAudio> {
    val list = mutableListOf<VkAudio>()
    for (i in items.indices) {
        // duplicateItems holds positions in items, so a skipped entry adds nothing, reposts
        // included.
        if (duplicateItems.contains(i)) continue

        val feed = items[i]
        list += feed.vkAudios
        feed.playlistVk?.tracks?.let { list += it }

        feed.copyHistory?.forEach {
            list += it.vkAudios
            it.playlistVk?.tracks?.let { list += it }
        }
    }
    return list
}
