/*
 * Opens the share dialog for a feed item and routes its result to ShareResultListener, which
 * updates the item's actions. The dialog's flag is true when the feed's source is the loaded
 * account's user, or when the state's itemId equals 7.
 */
package io.landaria.player.vk.fragments

import android.view.View
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.vk.api.model.Feed
import io.landaria.player.vk.dialogs.ShareVkDialog
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.plugin.VkState

internal class ShareClickListener(val adapter: NewsVkFragment.NewsVkAdapter,
                                  val feed: Feed,
                                  val holder: AbsListViewAdapter.ItemHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        val listener = ShareResultListener(this)
        with(ShareVkDialog.newInstance(feed.id,
                feed.sourceId == VkAccount.load().userId || (adapter.fragment.state as VkState).itemId == 7))
        {
            setResultListener(listener)
            // This throws if the fragment has no fragment manager, for example when it is not
            // attached.
            show(adapter.fragment.fragmentManager!!, ShareVkDialog::class.java.simpleName)
        }
    }
}
