/*
 * Handles a like toggle on a feed item optimistically. The click flips the feed's like flag and
 * count, redraws the item at once, then sends the change to VkApi. On success, LikeSuccessConsumer
 * stores the server's values in likesRef and likedRef. On failure, LikeErrorConsumer rolls the
 * feed back to those stored values. Both consumers compare tag with the holder's like button tag
 * to confirm the holder still shows this item before redrawing it.
 */
package io.landaria.player.vk.fragments

import android.view.View
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.disposables.Disposable
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Feed
import io.landaria.player.vk.fragments.NewsVkFragment.ActionsViewHolder
import kotlin.jvm.internal.Ref

/**
 * disposableRef is shared across clicks, so only the latest request is live. likesRef and likedRef
 * hold the last confirmed like state.
 */
internal class LikeClickListener(val adapter: NewsVkFragment.NewsVkAdapter,
                                 val disposableRef: Ref.ObjectRef<Disposable?>,
                                 val feed: Feed,
                                 val holder: AbsListViewAdapter.ItemHolder,
                                 val likesRef: Ref.IntRef,
                                 val likedRef: Ref.BooleanRef,
                                 val tag: String) : View.OnClickListener {
    override fun onClick(v: View) {
        // Drops a still-running request from an earlier click, so an older response cannot
        // overwrite the newer toggle.
        if (disposableRef.element != null && !disposableRef.element!!.isDisposed)
            disposableRef.element!!.dispose()
        feed.liked = !feed.liked
        // For example, 10 likes and not liked becomes liked with 11; clicking again goes back to
        // 10.
        feed.likesAmount = feed.likesAmount + if (feed.liked) 1 else -1
        // The holder must be an ActionsViewHolder, or this cast throws.
        adapter.bindLikes(feed, holder as ActionsViewHolder)
        // The subscription ends when the fragment reaches ON_DESTROY. Results are observed on the
        // main thread.
        disposableRef.element = VkApi.likeUpdate(feed.id, feed.liked)
                .subscribeOnAndObserveMain()
                .bindUntilEvent(adapter.fragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(LikeSuccessConsumer(this), LikeErrorConsumer(this))
    }
}
