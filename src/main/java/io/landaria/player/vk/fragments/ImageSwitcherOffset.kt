/*
 * Supplies a fixed 40dp offset, converted to pixels when invoked.
 */
package io.landaria.player.vk.fragments

import io.landaria.player.Utils.ResourceUtils

internal object ImageSwitcherOffset : () -> Float {
    override fun invoke(): Float {
        return ResourceUtils.dpToPx(40f)
    }
}
