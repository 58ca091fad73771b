package io.landaria.player.vk.fragments

import io.landaria.player.vk.fragments.NewsVkFragment.FeedHolder

internal class ShareResultListener(private val click: ShareClickListener): (ShareResult?) -> Unit {
    override fun invoke(result: ShareResult?) {
        // A null or canceled result leaves the share label unchanged.
        if (result != null && !result.canceled)
            click.adapter.setShareLabel(result, click.feed, click.holder as FeedHolder)
    }
}
