package io.landaria.player.vk.fragments

import io.landaria.player.vk.fragments.NewsVkFragment.ActionsViewHolder

internal class ShareResultListener(private val click: ShareClickListener): (LikeRepostInfo) -> Unit {
    override fun invoke(result: LikeRepostInfo) {
        // An empty (unparsed) result leaves the share label unchanged.
        if (!result.isEmpty())
            click.adapter.updateFeedActions(result, click.feed, click.holder as ActionsViewHolder)
    }
}
