package io.landaria.player.vk.fragments

import android.content.Context
import io.landaria.player.Utils.AttrUtils

/**
 * Reads a theme boolean for hashtag coloring each time it is invoked.
 */
internal class DescriptionHashTagColored(private val context: Context): () -> Boolean {
    override fun invoke(): Boolean {
        return AttrUtils.optBoolean(2130772802, context)
    }
}
