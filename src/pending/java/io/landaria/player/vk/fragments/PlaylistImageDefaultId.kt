package io.landaria.player.vk.fragments

import android.content.Context
import io.landaria.player.Utils.AttrUtils

internal class PlaylistImageDefaultId(private val context: Context): () -> Int {
    override fun invoke(): Int {
        with(AttrUtils) {
            // Reads the default playlist image id from a theme integer attribute.
            return optInt(2130772437, context)
        }
    }
}
