package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.landaria.player.Utils.Errors
import io.landaria.player.vk.fragments.NewsVkFragment.FeedHolder

internal class LikeErrorConsumer(private val click: LikeClickListener) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        // Restore the like state from before the click
        click.feed.liked = click.likedRef.element
        click.feed.likesCount = click.likesRef.element
        // Redraws only if the holder still shows this feed. Otherwise only the model is restored.
        if (click.tag == (click.holder as FeedHolder).rootView.tag) {
            click.adapter.setLikes(click.feed, click.holder as FeedHolder)
        }
        // The error is still reported after the rollback.
        Errors.toastErrorHandler(e)
    }
}
