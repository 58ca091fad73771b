/*
 * Handles a successful like request by recording the server's like count and flag, then updating
 * the feed from them.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.vk.fragments.NewsVkFragment.ActionsViewHolder

internal class LikeSuccessConsumer(private val click: LikeClickListener) : Consumer<LikeRepostInfo> {
    override fun accept(result: LikeRepostInfo?) {
        if (result != null) {
            // These refs become the rollback point that LikeErrorConsumer uses if a later click
            // fails. A null result changes nothing.
            click.likesRef.element = result.likesAmount
            click.likedRef.element = result.liked
            click.adapter.updateFeedFromResult(result, click.feed)
            // The holder may already be bound to another feed item
            if (click.tag == (click.holder as ActionsViewHolder).likeButton.tag) {
                click.adapter.bindLikes(click.feed, click.holder as ActionsViewHolder)
            }
        }
    }
}
