/*
 * Adds another user's playlist to the current account when its add button is clicked. The request
 * runs through VkApi and is observed on the main thread. It is dropped when the fragment reaches
 * ON_DESTROY. Success goes to PlaylistAddSuccessConsumer and errors go to the toast handler.
 */
package io.landaria.player.vk.fragments

import android.view.View
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk

internal class PlaylistAddClickListener(val adapter: NewsVkFragment.NewsVkAdapter,
                                        val playlist: PlaylistVk,
                                        val holder: AbsListViewAdapter.ItemHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        VkApi.addOtherPlaylistToMine(playlist)
                .subscribeOnAndObserveMain()
                .bindUntilEvent(adapter.fragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(PlaylistAddSuccessConsumer(this), Errors.toastErrorHandler)
    }
}
