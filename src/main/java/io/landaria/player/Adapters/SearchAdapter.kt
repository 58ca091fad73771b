/*
 * Shows search results grouped by category in one list. SearchCategory.findItem maps each flat
 * adapter position to a category, an item and a position, and a null item marks a category header
 * row. getView builds header rows itself from a TitleViewHolder and adds an optional trailing
 * footer with a wait indicator; other rows go to the base adapter, which binds them through
 * createViewHolder and bindViewHolder. setCategories swaps the category list and moves one shared
 * observer, so a change in the items of any list category refreshes the whole list. Selection
 * colors and alpha also cover each row's third text line.
 */
package io.landaria.player.Adapters

import io.landaria.player.Utils.getAlbumOrDefault
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import com.facebook.drawee.drawable.ScalingUtils
import com.mobeta.android.dslv.DragSortItemView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.ListSearchCategory
import io.landaria.player.Datas.PlayerDataSource
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.ThreadedObservable
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import java.util.Observable
import java.util.Observer

/**
 * Адаптер поиска.
 */
class SearchAdapter constructor(
    context: Context,
    view: AbsListView?,
    private val fragment: SearchResultFragment,
    private var searchCategories: List<SearchCategory<*, *>>
) : AbsAudiosAdapter<SearchAdapter.SearchViewHolder>(context, null, view) {

    /**
     * Third-line colors captured by saveTextColors and restored by resetTextColors; while still
     * null, resetting leaves the line's color as it is.
     */
    private var textColors: ColorStateList? = null
    /**
     * Drawable of the footer wait indicator, kept so that footer binding and selection coloring
     * can re-tint it with the theme color filter.
     */
    private var headerDrawable: Drawable? = null
    private var showFooter = false

    /**
     * True when colorPrimaryDark resolves to no resource id; header subtitles are then tinted with
     * the theme color.
     */
    private val isTitleDark = ResourceUtils.resolveAttributeResourceId(R.attr.colorPrimaryDark, context) == 0

    /**
     * A single instance, so that deleteObserver in setCategories removes exactly the observer that
     * addObserver registered.
     */
    private val dataObserver: Observer = object : Observer {
        override fun update(observable: Observable?, obj: Any?) =
            notifyDataSetChanged()
    }


    /**
     * The footer counts only while the adapter is not hidden and setShowFooter(true) was called;
     * both getCount and isFooterPosition depend on this.
     */
    private fun hasFooter(): Boolean {
        return !isHidden && showFooter
    }

    val categories get() = searchCategories

    /**
     * Header rows (null item) and categories with no controller for this fragment are ignored, and
     * the previous selection stays as it was.
     */
    override fun selectItem(position: Int, view: View) {
        val response = SearchCategory.findItem(searchCategories, position)
        if (response.item == null) {
            return
        }

        actionController = response.category.getController(fragment)
        if (actionController == null) {
            return
        }
        // selectedPosition keeps the flat adapter position, while dispatchItemClick below receives
        // the position reported by findItem.
        selectedPosition = position

        (view.parent as View).setBackgroundResource(selectorRes)

        // поднимаемся до view, лежащей прямо в DragSortItemView, и активируем её
        var v: View? = view
        // Walks up one parent at a time; if a non-ViewGroup parent is reached before a
        // DragSortItemView, v becomes null and nothing is activated.
        while (v != null && v.parent !is DragSortItemView) {
            val parent = v.parent
            if (parent is ViewGroup) {
                v = parent
            } else {
                v = null
            }
        }
        v?.isActivated = true

        dispatchItemClick(response.position, view)
    }

    override fun bindViewHolder(position: Int, holder: SearchViewHolder) {
        val response = SearchCategory.findItem(searchCategories, position)
        val item = response.item
        // Any item that is not an AbsAudio is cast to PlayerDataSource in the else branch, and
        // that cast throws for any other type.
        if (item is AbsAudio) {
            holder.subTitleView.visibility = View.VISIBLE
            holder.coverView?.visibility = View.VISIBLE

            bindCurrentAudio(holder, item)
            // The row is marked as playing only when it is the current audio and its category's
            // state is the service's current state, so the same track in another category stays
            // unmarked.
            bindAudio(holder, item, item == PlayingService.currentAudio &&
                    response.category.state == PlayingService.currentState,
                    position,
                    resources2.getDimensionPixelOffset(R.dimen.actionbar_icon_view_size)
            )

            val hasSavedPrefs = response.category.state.showInfo
            // Assumes that a category yielding an AbsAudio is a ListSearchCategory; the cast fails
            // for any other category type.
            bindInfoFields(
                holder, item, hasSavedPrefs,
                (response.category as ListSearchCategory).items,
                response.position
            )

            // Example: album "X" with year 2001 gives "X (2001)"; year 0 drops the suffix; an
            // empty album with year 0 hides the line.
            if (item.album.isNullOrEmpty() && item.year == 0) {
                holder.thirdLine.visibility = View.GONE
            } else {
                val year = if (item.year == 0) "" else " (${item.year})"
                holder.thirdLine.visibility = View.VISIBLE
                holder.thirdLine.text = getAlbumOrDefault(item.album) + year
            }
        } else {
            // Data-source rows are always drawn at full opacity.
            setTextAndIconAlpha(holder, 1f)

            item as PlayerDataSource

            // INVISIBLE rather than GONE keeps the space of the cached marker in the row layout.
            holder.cachedView.visibility = View.INVISIBLE

            holder.titleView.text = item.title

            holder.subTitleView.text = item.path
            holder.subTitleView.visibility = if (item.path.isNullOrEmpty()) View.GONE else View.VISIBLE

            holder.thirdLine.text = item.album
            holder.thirdLine.visibility = if (item.album.isNullOrEmpty()) View.GONE else View.VISIBLE

            holder.bitrateView.text = item.artist

            // The item's position field is treated as a theme attribute and resolved to the
            // placeholder drawable.
            holder.imageIcon.hierarchy.setPlaceholderImage(
                ResourceUtils.resolveAttributeResourceId(item.position, context),
                ScalingUtils.ScaleType.CENTER_CROP
            )

            // The image comes from the item's title observable, sized to the action-bar icon
            // dimension.
            loadImage(
                ThreadedObservable(item.observeTitle(), false), holder, position,
                resources2.getDimensionPixelSize(R.dimen.actionbar_icon_view_size), null
            )

            // Only playing items get a visible, clickable cover, and its tag carries the flat
            // position for this adapter's click listener.
            if (item.isPlaying) {
                if (holder.coverView != null) {
                    holder.coverView?.visibility = View.VISIBLE
                    (holder.coverView as View).setOnClickListener(this)
                    (holder.coverView as View).tag = position
                }
            } else {
                if (holder.coverView != null) {
                    holder.coverView?.visibility = View.INVISIBLE
                }
            }

            updateSelectionState(holder, position)
        }

        // Runs for both kinds of item row.
        startItemAnimation(holder.itemView, position)
    }

    /**
     * Item rows use the track layout chosen by the theme; header and footer rows are built in
     * getView instead.
     */
    override fun createViewHolder(position: Int, parent: ViewGroup): SearchViewHolder {
        val itemView = inflateView(
            ResourceUtils.resolveAttributeResourceId(R.attr.layout_list_track, context),
            parent
        )
        val holder = SearchViewHolder(itemView)

        setupImageHierarchy(holder)

        return holder
    }

    /**
     * The footer check comes first, because the footer position lies past the category rows; 2 is
     * the footer, 1 a header, and other rows use the base type, matching the 3 types reported by
     * getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        if (isFooterPosition(position)) {
            return 2
        }
        val response = SearchCategory.findItem(searchCategories, position)
        return if (response.item == null) {
            1
        } else {
            super.getItemViewType(position)
        }
    }

    override fun getCount(): Int {
        // Adds the footer row on top of the base count.
        return super.getCount() + if (hasFooter()) 1 else 0
    }

    /**
     * Observers are removed from the old list before it is replaced, so categories dropped from
     * the search no longer trigger refreshes; a category in both lists is removed and then
     * re-added, so it ends up registered once.
     */
    fun setCategories(absSearchCategories: List<SearchCategory<*, *>>) {
        for (searchCategory in searchCategories) {
            if (searchCategory is ListSearchCategory) {
                searchCategory.items.deleteObserver(dataObserver)
            }
        }
        searchCategories = absSearchCategories
        notifyDataSetChanged()
        for (searchCategory in absSearchCategories) {
            if (searchCategory is ListSearchCategory) {
                searchCategory.items.addObserver(dataObserver)
            }
        }
    }

    /**
     * Keeps the third line faded in step with the other texts.
     */
    override fun setTextAndIconAlpha(holder: SearchViewHolder, i: Float) {
        super.setTextAndIconAlpha(holder, i)
        holder.thirdLine.alpha = i
    }

    override fun saveTextColors(holder: SearchViewHolder) {
        super.saveTextColors(holder)
        textColors = holder.thirdLine.textColors
    }

    override fun resetTextColors(holder: SearchViewHolder) {
        super.resetTextColors(holder)
        if (textColors != null) {
            holder.thirdLine.setTextColor(textColors)
        }
    }

    /**
     * Selection coloring also re-tints the footer drawable if it exists.
     */
    override fun applySelectedTextColors(holder: SearchViewHolder) {
        super.applySelectedTextColors(holder)
        holder.thirdLine.setTextColor(AbsMainActivity.themeColor)
        if (headerDrawable != null) {
            headerDrawable?.colorFilter = AbsMainActivity.colorFilter
        }
    }

    /**
     * The footer is the last position: 10 rows plus the footer give a count of 11, so position 10
     * is the footer.
     */
    fun isFooterPosition(position: Int): Boolean {
        return hasFooter() && position == count - 1
    }

    fun setShowFooter(show: Boolean) {
        // Refreshes only when the value actually changes.
        if (showFooter != show) {
            showFooter = show
            notifyDataSetChanged()
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        if (isFooterPosition(position)) {
            val holder: AbsListViewAdapter.ItemHolder
            if (convertView == null) {
                // The wait indicator comes from the main activity; the second element of the
                // result must be a Drawable, or the cast throws.
                val result = fragment.mainActivity!!.createWaitIndicator(parent)
                headerDrawable = result.second as Drawable
                holder = AbsListViewAdapter.ItemHolder(result.first)
            } else {
                holder = convertView.tag as AbsListViewAdapter.ItemHolder
            }
            if (headerDrawable != null) {
                headerDrawable?.colorFilter = AbsMainActivity.colorFilter
            }
            return holder.itemView
        }
        val response = SearchCategory.findItem(searchCategories, position)
        return if (response.item == null) {
            var selfConvertView = convertView

            val holder: TitleViewHolder
            // A recycled view is reused only when it carries a TitleViewHolder; otherwise a new
            // header view is inflated and tagged.
            if (selfConvertView != null && selfConvertView.tag is TitleViewHolder) {
                holder = selfConvertView.tag as TitleViewHolder
            } else {
                holder = TitleViewHolder(inflateView(R.layout.search_group_item, parent))
                if (isTitleDark) {
                    holder.subtitleView.setTextColor(AbsMainActivity.themeColor)
                }

                selfConvertView = holder.itemView
                selfConvertView.setBackgroundDrawable(ResourceUtils.resolveDrawable(R.attr.selectableItemBackground, context))
                selfConvertView.tag = holder
            }
            holder.titleView.text = response.category.title
            // The subtitle is shown only for categories whose isVisible() is true.
            holder.subtitleView.visibility = if (response.category.isVisible()) View.VISIBLE else View.GONE

            selfConvertView
        } else {
            super.getView(position, convertView, parent)
        }
    }

    override fun getViewTypeCount(): Int {
        return 3
    }

    class SearchViewHolder(view: View) : AbsAudiosAdapter.ViewHolder(view, false) {

        val thirdLine: TextView = view.findViewById(R.id.textThirdLine)
    }

    class TitleViewHolder(view: View) : AbsListViewAdapter.ItemHolder(view) {

        val titleView: TextView = view.findViewById(R.id.textTitle)
        val subtitleView: TextView = view.findViewById(R.id.textSubTitle)
    }

    /**
     * All category rows come from SearchCategory.countItems; the footer is left out here and added
     * in getCount.
     */
    override val dataCount: Int
        get() = SearchCategory.countItems(searchCategories)
}
