/*
 * Makes a hashtag in a feed item clickable. A click opens a search-results fragment built from a
 * copy of the current VkState, filtered by the tag. The owning fragment's scroll bundle is passed
 * along through ApplyArguments.
 */
package io.landaria.player.vk.fragments

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.putArgs
import io.landaria.player.vk.plugin.VkState

internal class HashTagClickableSpan(val adapter: NewsVkFragment.NewsVkAdapter,
                                    val tag: String): ClickableSpan() {
    override fun onClick(v: View) {
        val fragment = adapter.fragment
        val searchResultFragment: BaseFragment = VkSearchResultFragment()
        // Casting here requires the adapter's fragment to hold a VkState. substring(1) requires
        // the tag to have at least one character.
        val oldPlugin = adapter.fragment.state as VkState
        // Searches for the hashtag without its leading '#'
        val fragment2 = searchResultFragment.setState(oldPlugin.copyWith(17, filter = tag.substring(1)))
        fragment2.putArgs(ApplyArguments(this))
        fragment.switchContent(fragment2, true)
    }

    override fun updateDrawState(textPaint: TextPaint) {
        // Keeps the hashtag text without an underline.
        textPaint.isUnderlineText = false
    }
}
