/*
 * Shows VK communities. When the section id is 20 it runs a group search for the filter. Otherwise
 * it runs loadGroups and narrows the result by the filter. It also defines BaseGroupsAdapter,
 * which FriendsVkFragment uses for its rows too. That adapter inflates item_group rows and sets a
 * square placeholder from a theme attribute chosen by the subclass. It binds the name, the
 * description and the avatar, adding a shadow background when the theme provides one. Tapping a
 * group opens MyMusicHostFragment with section 12, and detaching the fragment clears Fresco's
 * bitmap memory cache.
 */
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
import com.facebook.cache.common.CacheKey
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.filterProfiles
import io.landaria.player.vk.api.model.Profile

class GroupsVkFragment : AbsVkFragment<Profile, GroupsVkFragment.GroupsAdapter>() {

    /**
     * The three child views are looked up once, when the holder is created. The adapter casts
     * iconView to SimpleDraweeView, so R.id.icon in item_group must be one.
     */
    class GroupViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val titleView: TextView = root.findViewById(R.id.textTitle)
        val subTitleView: TextView = root.findViewById(R.id.textSubTitle)
        val iconView: ImageView = root.findViewById(R.id.icon)
    }

    abstract class BaseGroupsAdapter(context: Context, list: List<Profile>, view: AbsListView?) : CoverListAdapter<Profile, GroupViewHolder>(context, list, null, view) {

        /**
         * Returns a theme attribute, not a drawable id. createViewHolder resolves it against the
         * adapter context.
         */
        abstract protected fun getEmptyIconRes(): Int

        /**
         * Matches every cache key, which lets removeAll empty the whole cache.
         */
        private object AcceptAllPredicate : Predicate<CacheKey> {
            override fun apply(key: CacheKey?): Boolean = true
        }

        /**
         * Resolved once for each adapter. If the theme gives no drawable this is null, and
         * bindViewHolder then passes no background setter.
         */
        private val shadowDrawable = ResourceUtils.resolveDrawable(R.attr.list_group_vk_image_shadow, context)

        fun clearMemoryCache() {
            val imagePipeline = Fresco.getImagePipeline()
            imagePipeline.bitmapMemoryCache.removeAll(AcceptAllPredicate)
        }

        override fun createViewHolder(position: Int, parent: ViewGroup): GroupViewHolder {
            val view = inflate(R.layout.item_group, parent)
            val holder = GroupViewHolder(view)
            (holder.iconView as SimpleDraweeView).run {
                // The placeholder is fitted and centred. An aspect ratio of 1 makes the drawee
                // height equal its width, so each avatar is square.
                hierarchy.setPlaceholderImage(ResourceUtils.resolveAttributeResourceId(getEmptyIconRes(), this@BaseGroupsAdapter.context), ScalingUtils.ScaleType.FIT_CENTER)
                aspectRatio = 1f
            }

            return holder
        }

        override fun bindViewHolder(position: Int, holder: GroupViewHolder) {
            startItemAnimation(holder.itemView, position)

            val group = getItemAt(position)
            holder.titleView.text = group.name
            holder.subTitleView.text = group.description

            with(holder.iconView as SimpleDraweeView) {
                // Requests the avatar at the item_group_size dimension. The shadow drawable, when
                // present, is applied through AbsAudiosAdapter's background setter.
                CoverUtils.loadImage(group.avatarUrl, this, resources2.getDimensionPixelSize(R.dimen.item_group_size), null, shadowDrawable?.let { AbsAudiosAdapter.createBackgroundSetter(this, it) })
            }
        }
    }

    class GroupsAdapter(context: Context, list: List<Profile>, view: AbsListView?)
        : BaseGroupsAdapter(context, list, view) {
        override fun getEmptyIconRes(): Int = R.attr.list_icon_group_empty
    }

    /**
     * With the filter "rock" this shows the Groups string followed by ": rock". A group search
     * (section 20) gets the same title form, with no separate search label.
     */
    override fun updateTitle() = showStatusText("${getString(R.string.Groups)}${if (state.filter.isNullOrBlank()) "" else ": ${state.filter}"}", R.attr.menu_ic_group)

    override fun createDataObservable(): Observable<List<Profile>> =
            // 20: group search
            if (state.itemId == 20)
                VkApi.searchGroups(state.filter!!)
            else
                loadGroups().run {
                    if (!state.filter.isNullOrEmpty())
                        // Filtering happens on the client, over the list returned by loadGroups.
                        filterProfiles(state.filter!!)
                    else
                        this
                }


    override fun showData(data: List<Profile>) {
        // listView is passed as is, since this adapter accepts a null AbsListView.
        adapter = GroupsAdapter(activity!!, data, listView)
    }

    override fun onDetach() {
        super.onDetach()
        // This empties all of Fresco's bitmap memory cache, including images from other screens.
        adapter?.clearMemoryCache()
    }

    /**
     * Section 12 is in the group set of MyMusicHostFragment, and getInitialTab maps it to tab index 1
     * (wall).
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        val data = adapter!!.getItemAt(position)
        // opens the music sections of the chosen group
        switchContent(MyMusicHostFragment().setState(state.copyWith(12, data.name, data.id)), true)
    }

    /**
     * Returning true consumes the long press, so it has no effect.
     */
    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean = true
}
