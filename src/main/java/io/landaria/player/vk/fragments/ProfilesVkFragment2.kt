/*
 * Shows a list of VK profiles: search results when state.itemId is 20, otherwise the user's cached
 * groups, narrowed by state.filter when one is set. showData wraps the list in a
 * ProfilesVkAdapter, whose holders load square avatars through Fresco. A tap opens a
 * VkTabsFragment for the chosen profile. onDestroy releases the adapter, which empties Fresco's
 * bitmap memory cache.
 */
package io.landaria.player.vk.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.cache.common.CacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.filterProfiles
import io.landaria.player.vk.api.model.Profile

class ProfilesVkFragment2 : AbsVkFragment<Profile, ProfilesVkFragment2.ProfilesVkAdapter>() {

    override fun createDataObservable(): Observable<List<Profile>> {
        return if (state.itemId == 20) {
            // Search needs a non-null state.filter; the !! throws otherwise.
            VkApi.searchGroups(state.filter!!)
        } else {
            val wrap = loadGroups()
            if (state.filter.isNullOrEmpty()) wrap else wrap.filterProfiles(state.filter!!)
        }
    }

    override fun showData(data: List<Profile>) {
        // Builds a new adapter around the list; activity must be attached or the !! throws.
        adapter = ProfilesVkAdapter(activity!!, data, listView)
    }

    class ProfileViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val titleView: TextView = root.findViewById(R.id.textTitle)
        val subtitleView: TextView = root.findViewById(R.id.textSubTitle)
        val iconView: ImageView = root.findViewById(R.id.icon)
    }

    abstract class ProfilesAdapter(context: Context, list: List<Profile>, view: AbsListView?)
        : CoverListAdapter<Profile, ProfileViewHolder>(context, list, null, view) {

        /**
         * Resolved once per adapter; when it is null, bindViewHolder passes no background
         * controller to the image load.
         */
        private val placeholder: Drawable? = ResourceUtils.resolveDrawable(2130772599, context)

        /**
         * Matches every cache key, so onRelease clears all bitmaps in Fresco's memory cache, not
         * only this list's avatars.
         */
        object AcceptAllPredicate : com.facebook.common.internal.Predicate<CacheKey> {
            override fun apply(key: CacheKey?) = true
        }

        override fun onRelease() {
            Fresco.getImagePipeline().bitmapMemoryCache.removeAll(AcceptAllPredicate)
        }

        /**
         * Theme attribute for the icon placeholder, resolved against the context in
         * createViewHolder; each subclass chooses it.
         */
        protected abstract val placeholderAttr: Int

        override fun bindViewHolder(position: Int, holder: ProfileViewHolder) {
            startItemAnimation(holder.itemView, position)
            val item = getItemAt(position)
            holder.titleView.text = item.name
            holder.subtitleView.text = item.description
            (holder.iconView as SimpleDraweeView).run {
                // The optional controller, built from the placeholder drawable, goes to
                // loadSquareImage along with the artist cover size in pixels.
                val controller = placeholder?.let { AbsAudiosAdapter.createBackgroundSetter(this, it) }
                CoverUtils.loadSquareImage(item.avatarUrl, this,
                        resources2.getDimensionPixelSize(R.dimen.amp_cover_size_artist),
                        null, controller)
            }
        }

        override fun createViewHolder(viewType: Int, parent: ViewGroup): ProfileViewHolder {
            // The icon in item_reorder_track must be a SimpleDraweeView, or the casts here and in
            // bindViewHolder throw.
            val view = inflateView(R.layout.item_reorder_track, parent)
            val holder = ProfileViewHolder(view)
            (holder.iconView as SimpleDraweeView).run {
                hierarchy.setPlaceholderImage(ResourceUtils.resolveAttributeResourceId(placeholderAttr, this@ProfilesAdapter.context),
                        ScalingUtils.ScaleType.FIT_CENTER)
                // A ratio of 1 makes the drawee as tall as it is wide.
                aspectRatio = 1f
            }
            return holder
        }

    }

    class ProfilesVkAdapter(
            context: Context,
            list: List<Profile>,
            view: AbsListView?
    ) : ProfilesAdapter(context, list, view) {

        override val placeholderAttr: Int
            get() = R.attr.user

    }

    /**
     * A blank filter shows the plain title; a filter of rock gives the title, a colon and rock.
     */
    override fun updateTitle() =
            showStatusText(
                    getString(R.string.artists) +
                            if (state.filter.isNullOrBlank()) "" else ": ${state.filter}",
                    R.attr.ic_person_white_24dp_attr
            )

    override fun onDestroy() {
        super.onDestroy()
        // The adapter stays null until showData runs, hence the ?. call.
        adapter?.onRelease()
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        val profile = adapter!!.getItemAt(i)
        // 12 is among the modes VkTabsFragment.getInitialTab maps to tab 1; the profile's name and
        // id are passed to copyWith with it.
        switchContent(VkTabsFragment().setState(state.copyWith(12, profile.name, profile.id)), true)
    }

    override fun onItemLongClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long): Boolean {
        // Returning true marks long presses as handled without doing anything.
        return true
    }

}
