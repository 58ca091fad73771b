/*
 * Resolves a colour from a theme attribute, using the given context's theme each time it is
 * invoked.
 */
package io.landaria.player.vk.fragments

import android.content.Context
import io.landaria.player.Utils.ResourceUtils

internal class DescriptionHashTagColor(private val context: Context): () -> Int {
    override fun invoke(): Int {
        return ResourceUtils.resolveColor(2130772803, context)
    }
}
