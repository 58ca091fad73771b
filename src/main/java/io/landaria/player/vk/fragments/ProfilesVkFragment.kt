/*
 * Lists VK user profiles in one of two modes chosen by state.itemId. A value of 19 means a user
 * search on state.filter, and any other value means the friends list, narrowed by the filter when
 * it is non-empty. The base class obtains data through createDataObservable and passes the results
 * to showData, which wraps them in a new adapter. Tapping a profile opens a VkTabsFragment whose
 * state is copied with 2, the profile name and the profile id.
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

class ProfilesVkFragment : AbsVkFragment<Profile, ProfilesVkFragment.ProfilesAdapter>() {

    override fun updateTitle() {
        showStatusText(
                if (state.itemId == 19) getString(R.string.search) + if (state.filter.isNullOrBlank()) "" else ": ${state.filter}"
                else getString(R.string.Friends), R.attr.side_users
        )
    }

    /**
     * Search mode needs a non-null filter, because filter!! throws when it is null.
     */
    override fun createDataObservable(): Observable<List<Profile>> =
            if (state.itemId == 19) VkApi.searchUsers(state.filter!!)
            else getFriendsVkObservable().let {
                if (state.filter.isNullOrEmpty()) it else it.filterProfiles(state.filter!!)
            }

    override fun showData(data: List<Profile>) {
        adapter = ProfilesAdapter(activity!!, data, listView!!)
    }

    override fun onDestroy() {
        super.onDestroy()

        adapter?.onRelease()
    }

    class ProfilesAdapter(context: Context, list: List<Profile>, listView: AbsListView) : ProfilesVkFragment2.ProfilesAdapter(context, list, listView) {

        override val placeholderAttr: Int
            get() = R.attr.default_user
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        val profile = adapter!!.getItemAt(i)
        switchContent(VkTabsFragment().setState(state.copyWith(2, profile.name, profile.id)), true)
    }

    /**
     * Returning true consumes the long press, so nothing else reacts to it.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long): Boolean {
        return true
    }
}
