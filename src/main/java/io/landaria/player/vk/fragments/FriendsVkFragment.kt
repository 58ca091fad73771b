/*
 * Shows VK user profiles. When the section id is 19 it runs a user search for the filter.
 * Otherwise it loads the friends list and narrows it by the filter. It reuses the group row
 * adapter from GroupsVkFragment and changes only the empty-state icon. Tapping a profile opens
 * MyMusicHostFragment for that user. Detaching the fragment empties Fresco's bitmap memory cache.
 */
package io.landaria.player.vk.fragments

import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import io.reactivex.Observable
import io.landaria.player.R
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.filterProfiles
import io.landaria.player.vk.api.model.Profile

/**
 * Section 2 is in the user group of MyMusicHostFragment.getTabId, and getInitialTab maps it to tab
 * index 0 (audio).
 */
class FriendsVkFragment : AbsVkFragment<Profile, FriendsVkFragment.FriendsAdapter>() {

    /**
     * Row layout and binding come from BaseGroupsAdapter. Only the placeholder theme attribute
     * differs.
     */
    class FriendsAdapter(context: Context, list: List<Profile>, listView: AbsListView)
        : GroupsVkFragment.BaseGroupsAdapter(context, list, listView) {

        override fun getEmptyIconRes() = R.attr.list_icon_friend_empty
    }

    override fun updateTitle() {
        val title =
            // 19: user search
            if (state.itemId == 19) {
                // A null or blank filter adds no suffix. A filter of "anna" gives the search-users
                // string followed by ": anna".
                val search = if (state.filter.isNullOrBlank()) "" else ": ${state.filter}"
                "${getString(R.string.vk_search_users)}$search"
            } else
                getString(R.string.Friends)
        showStatusText(title, R.attr.menu_ic_friend)
    }


    override fun createDataObservable(): Observable<List<Profile>> =
            if (state.itemId == 19)
                VkApi.searchUsers(state.filter!!)
            else
                getFriendsVkObservable().run {
                    // The filter is applied to the loaded friends list, not sent to the server. A
                    // filter of only spaces still filters here, though the title check in
                    // updateTitle ignores it.
                    if (!state.filter.isNullOrEmpty())
                        filterProfiles(state.filter!!)
                    else
                        this
                }


    override fun showData(data: List<Profile>) {
        // A new adapter is built for each list that arrives. The fragment must be attached and its
        // list view must exist, or the !! throws.
        adapter = FriendsAdapter(activity!!, data, listView!!)
    }

    override fun onDetach() {
        super.onDetach()
        // The shared predicate matches every key, so every bitmap in Fresco's memory cache is
        // removed, not just this list's avatars.
        adapter?.clearMemoryCache()
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val data = adapter!!.getItemAt(position)
        // opens the music sections of the chosen user
        switchContent(MyMusicHostFragment().setState(state.copyWith(2, data.name, data.id)), true)
    }

    /**
     * Returning true consumes the long press, so nothing else reacts to it.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean = true
}
