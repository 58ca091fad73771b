/*
 * Applies a bundle to the fragment that owns the hashtag span's adapter.
 */
package io.landaria.player.vk.fragments

import android.os.Bundle

internal class ApplyArguments(private val s: HashTagClickableSpan): (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        s.adapter.fragment.applyScrollBundle(bundle)
    }
}
