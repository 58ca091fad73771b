package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.vk.fragments.NewsVkFragment.FeedHolder

internal class LikeSuccessConsumer(private val click: LikeClickListener) : Consumer<ShareResult> {
    override fun accept(result: ShareResult?) {
        if (result != null) {
            // Records the server's confirmed state, so a later failed request rolls back to these
            // values.
            click.likesRef.element = result.likesCount
            click.likedRef.element = result.liked
            click.adapter.updateLikes(result, click.feed)
            // The holder may already be bound to another feed item
            if (click.tag == (click.holder as FeedHolder).rootView.tag) {
                click.adapter.setLikes(click.feed, click.holder as FeedHolder)
            }
        }
    }
}
