/*
 * Resolves a boolean theme attribute from the given context each time it is invoked.
 */
package io.landaria.player.vk.fragments

import android.content.Context
import io.landaria.player.Utils.ResourceUtils

internal class PlaylistButtonOpenColored(private val context: Context): () -> Boolean {
    override fun invoke(): Boolean {
        return ResourceUtils.resolveBooleanAttr(2130772824, context)
    }
}
