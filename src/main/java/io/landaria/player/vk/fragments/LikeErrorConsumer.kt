/*
 * Handles a failed like request by rolling the feed back to the last confirmed like state, then
 * showing an error toast.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.Errors
import io.landaria.player.vk.fragments.NewsVkFragment.ActionsViewHolder

internal class LikeErrorConsumer(private val click: LikeClickListener) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // Restore the like state from before the click
        click.feed.liked = click.likedRef.element
        click.feed.likesAmount = click.likesRef.element
        // Redraws only if the holder's like button still carries this click's tag, since the
        // holder may show another item by now.
        if (click.tag == (click.holder as ActionsViewHolder).likeButton.tag) {
            click.adapter.bindLikes(click.feed, click.holder as ActionsViewHolder)
        }
        Errors.toastErrorHandler(e)
    }
}
