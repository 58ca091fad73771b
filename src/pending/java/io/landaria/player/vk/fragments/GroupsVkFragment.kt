package io.landaria.player.vk.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.common.internal.Predicate
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.q
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.n
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.DisplayUtils
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.filterByQuery
import io.landaria.player.vk.api.model.Profile

class GroupsVkFragment : AbsVkFragment<Profile, GroupsVkFragment.GroupsAdapter>() {

    class GroupViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val titleView: TextView = root.findViewById(R.id.textTitle)
        val subTitleView: TextView = root.findViewById(R.id.textSubTitle)
        val iconView: ImageView = root.findViewById(R.id.icon)
    }

    /**
     * Shared by the friends and groups lists. Subclasses only pick the theme attribute of the
     * placeholder icon.
     */
    abstract class BaseGroupsAdapter(context: Context, list: List<Profile>, view: AbsListView?) : CoverListAdapter<Profile, GroupViewHolder>(context, list, null, view) {

        abstract protected fun getEmptyIconRes(): Int

        /**
         * Matches every cache key, so the call below is not limited to a subset of entries.
         */
        private object AcceptAllPredicate : Predicate<com.facebook.cache.common.b_2> {
            override fun apply(key: com.facebook.cache.common.b_2?): Boolean = true
        }

        /**
         * Null when the theme lacks the attribute. Images are then loaded with no shadow listener.
         */
        private val shadowDrawable = DisplayUtils.getDrawableFromAttr(R.attr.list_group_vk_image_shadow, context)

        fun clearMemoryCache() {
            val imagePipeline = Fresco.getImagePipeline()
            imagePipeline.e().a(AcceptAllPredicate)
        }

        override fun createViewHolder(position: Int, parent: ViewGroup): GroupViewHolder {
            val view = inflate(R.layout.item_group, parent)
            val holder = GroupViewHolder(view)
            (holder.iconView as SimpleDraweeView).run {
                hierarchy.a(DisplayUtils.getResourceIdFromAttr(getEmptyIconRes(), this@BaseGroupsAdapter.context), q.b_2.c)
                // Keeps the icon square.
                aspectRatio = 1f
            }

            return holder
        }

        override fun bindViewHolder(position: Int, holder: GroupViewHolder) {
            setupItemView(holder.itemView, position)

            val group = getItemAt(position)
            holder.titleView.text = group.name
            holder.subTitleView.text = group.subtitle

            with(holder.iconView as SimpleDraweeView) {
                // Requests the photo at the item_group_size dimension, in pixels.
                CoverUtils.loadImage(group.photo, this, this@BaseGroupsAdapter.resources.getDimensionPixelSize(R.dimen.item_group_size), null, shadowDrawable?.let { AbsAudiosAdapter.createShadowListener(this, it) })
            }
        }
    }

    class GroupsAdapter(context: Context, list: List<Profile>, view: AbsListView?)
        : BaseGroupsAdapter(context, list, view) {
        override fun getEmptyIconRes(): Int = R.attr.list_icon_group_empty
    }

    /**
     * A null or blank filter gives the plain title, and filter "rock" gives "<groups label>:
     * rock".
     */
    override fun updateTitle() = setTitle("${getString(R.string.Groups)}${if (state.filter.isNullOrBlank()) "" else ": ${state.filter}"}", R.attr.menu_ic_group)

    override fun createRequest(): n<List<Profile>> =
            // 20: group search
            if (state.action == 20)
                /**
                 * Group search needs a non-null filter. Null throws here.
                 */
                VkApi.searchGroups(state.filter!!)
            else
                loadGroups().run {
                    // The loaded groups are narrowed locally only when the filter is non-empty.
                    if (!state.filter.isNullOrEmpty())
                        filterByQuery(state.filter!!)
                    else
                        this
                }


    override fun onDataLoaded(data: List<Profile>) {
        // Unlike the friends list, a null list view is passed on as is.
        setAdapter(GroupsAdapter(activity!!, data, listView))
    }

    override fun onDetach() {
        super.onDetach()
        mAdapter?.clearMemoryCache()
    }

    /**
     * Section 12 is in the group set of MyMusicHostFragment, and getInitialTab maps it to tab index 1
     * (wall).
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val data = mAdapter!!.getItemAt(position)
        // opens the music sections of the chosen group
        openFragment(MyMusicHostFragment().withState(state.copyWith(12, data.name, data.id)), true)
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean = true
}
