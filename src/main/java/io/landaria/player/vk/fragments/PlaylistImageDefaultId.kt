package io.landaria.player.vk.fragments

import android.content.Context
import io.landaria.player.Utils.ResourceUtils

internal class PlaylistImageDefaultId(private val context: Context): () -> Int {
    override fun invoke(): Int {
        // Reads the default playlist image id from a theme attribute.
        return ResourceUtils.resolveAttributeResourceId(2130772437, context)
    }
}
