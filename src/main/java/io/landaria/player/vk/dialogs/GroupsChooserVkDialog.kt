/*
 * Reuses the friends chooser for VK groups. It loads the groups, keeps only those whose
 * canSendRepost() is true, and shows them with its own title, hint and group placeholder, while
 * clicks still go through the inherited listener.
 */
package io.landaria.player.vk.dialogs

import android.content.Context
import io.reactivex.Observable
import io.landaria.player.R
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.fragments.loadGroups

class GroupsChooserVkDialog : FriendsChooserVkDialog() {

    override val titleRes = R.string.title_my_groups
    override val hintRes = R.string.search_group

    override fun loadFriendsObservable(): Observable<List<Profile>> = loadGroups()
            .map { list -> list.filter { it.canSendRepost() }.toList() }

    override fun createAdapter(data: List<Profile>) = GroupsAdapter(context!!, data, onClickItemListener)

    class GroupsAdapter(context: Context, data: List<Profile>, onClickItemListener: (Long, String?) -> Unit) : FriendsChooserVkDialog.FriendsAdapter(context, data, onClickItemListener) {

        // This replaces the friend placeholder attribute, which is resolved when each row is
        // created.
        override val itemLayoutRes: Int
            get() = R.attr.group_placeholder
    }

}
