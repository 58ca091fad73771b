/*
 * Provides a base list adapter for an AbsListView that puts optional spacer rows ahead of the data
 * rows, builds and reuses row views through view holders, and animates rows as they first appear.
 * getView maps each list position to a data position by subtracting topViewCount, then creates a
 * holder for a fresh row or reads it back from a recycled row's tag, and hands it to the
 * subclass's bindViewHolder. Tapping a view with id imageDots calls selectItem, which records
 * selectedPosition, activates the row and opens the context menu; onDismissed clears the selection
 * again. Spacer views are kept in topViews so they can be hidden or shown together with the list's
 * top margin.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import io.landaria.player.App
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils

abstract class AbsListViewAdapter<VIEW_HOLDER : AbsListViewAdapter.ItemHolder>(
        context: Context,
        open var actionController: ContextMenuController?,
        private var listView: AbsListView?,
        private var hasTopView: Boolean = false) : BaseListAdapter(context), View.OnClickListener, BaseDialog.DismissListener {

    private val selectorResId: Int
    private val animationId : Int
    /**
     * Highest position animated so far; -1 means none yet, and Integer.MAX_VALUE from
     * disableAnimation makes isAnimatable false for every position.
     */
    private var lastAnimatedPosition: Int = 0
    /**
     * Start delay in ms that grows with each further animated row, so rows appear one after
     * another.
     */
    private var animationOffset: Int = 0
    /**
     * Last position allowed to animate; it is measured after the first layout from the last
     * visible row.
     */
    private var animationLimit: Int = 0
    private var scrollRunnable: Runnable? = null
    // 519815 marks that no item is selected
    var selectedPosition: Int = 519815
    private val topViews = mutableListOf<View>()
    private var topViewsVisible = true

    init {
        selectorResId = ResourceUtils.resolveAttributeResourceId(2130772074, context)
        // With animationId 0, resetAnimation does nothing, so lastAnimatedPosition and
        // animationLimit stay 0 and isAnimatable is false for every position.
        animationId = if (listView != null) App.preferences.getInt("animatelist_pos", 1) else 0
        resetAnimation()
    }


    fun resetAnimation() {
        if (animationId != 0) {
            // -1 lets position 0 animate and marks the next animated row as the first one, which
            // makes startItemAnimation schedule the limit measurement.
            lastAnimatedPosition = -1
            animationOffset = 0
            animationLimit = Integer.MAX_VALUE
        }
    }

    fun disableAnimation() {
        lastAnimatedPosition = Integer.MAX_VALUE
        animationLimit = 0
    }

    override fun getCount(): Int {
        // A hidden adapter reports no rows at all, spacers included.
        if (isHidden) return 0
        return dataCount + topViewCount
    }

    protected open val topViewCount: Int
            get() = if (hasTopView) 1 else 0

    fun enableTopView() {
        hasTopView = true
    }

    override fun getItemViewType(position: Int): Int {
        // Spacer rows get their own view type 1, so the list never hands a spacer to getView as a
        // recycled data row, or the other way round.
        return if (isTopSpacerPosition(position)) 1 else super.getItemViewType(position)
    }

    override fun getViewTypeCount(): Int {
        return if (hasTopView) 2 else 1
    }

    open fun isTopSpacerPosition(position: Int): Boolean {
        val topViewCount = topViewCount
        // With one spacer, only position 0 is a spacer; negative positions never are.
        return position >= 0 && topViewCount > position
    }

    fun hasTopView(): Boolean {
        return hasTopView
    }

    abstract val dataCount: Int

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        @Suppress("NAME_SHADOWING")
        var convertView = convertView
        if (!isTopSpacerPosition(position)) {
            val dataPos = toDataPosition(position)

            val holder: VIEW_HOLDER
            // A recycled convertView is expected to carry its holder in its tag, which
            // ItemHolder's init sets.
            if (convertView == null) {
                holder = createViewHolder(dataPos, parent)
                convertView = holder.itemView
            } else {
                @Suppress("UNCHECKED_CAST")
                holder = convertView.tag as VIEW_HOLDER
            }

            // The position is set before binding, so subclasses can rely on it inside
            // bindViewHolder.
            setItemPosition(dataPos, holder)
            bindViewHolder(dataPos, holder)
            return convertView
        }
        // A recycled spacer is returned as it is; otherwise a new spacer is built and recorded in
        // topViews.
        return convertView ?: createTopEmptyView(position)
    }

    abstract fun createViewHolder(position: Int, parent: ViewGroup): VIEW_HOLDER

    abstract fun bindViewHolder(position: Int, holder: VIEW_HOLDER)

    protected open fun setItemPosition(position: Int, holder: VIEW_HOLDER) {}

    protected open fun dispatchItemClick(position: Int, view: View) {
        // The !! depends on selectItem having checked actionController for null first.
        actionController!!.showContextMenu(position, view, this)
    }

    open fun selectItem(position: Int, view: View) {
        if (actionController != null) {
            // Records the selection, paints the view's parent with the selector resolved at
            // construction, then activates the row and opens the menu.
            selectedPosition = position
            (view.parent as View).setBackgroundResource(selectorResId)
            setActivatedItem(view)
            dispatchItemClick(position, view)
        }
    }

    // Activates the row view, i.e. the ancestor whose parent is the list itself
    open fun setActivatedItem(view: View) {
        var current: View? = view

        // If the view is not inside an AbsListView, current ends as null and nothing is activated.
        while (current != null && current.parent !is AbsListView) {
            current = current.parent as? ViewGroup
        }
        current?.isActivated = true
    }

    override fun onDismissed() {
        // Resetting to the no-selection marker and refreshing lets the bound rows drop their
        // selected state.
        selectedPosition = 519815
        notifyDataSetChanged()
    }

    open fun onRelease() {}

    fun toDataPosition(position: Int): Int {
        // With one spacer, list position 3 maps to data position 2; spacer positions clamp to 0.
        return Math.max(position - topViewCount, 0)
    }

    protected open fun startItemAnimation(root: View, position: Int) {
        if (isAnimatable(position)) {
            val animation = AbsListFragment.createAnimation(animationId, context)
            // After the first animated row, each further row starts a third of the duration later;
            // with a 300 ms animation the second row waits 100 ms and the third 200 ms.
            if (lastAnimatedPosition >= 0) {
                animationOffset += (animation.duration / 3).toInt()
                animation.startOffset = animationOffset.toLong()
            } else {
                // Limits the animation to the rows visible after the first layout
                if (scrollRunnable == null) {
                    scrollRunnable = Runnable {
                        val lastVisible = getListView()!!.lastVisiblePosition
                        // Header rows are subtracted so the limit counts only the adapter's own
                        // rows.
                        val ofPadding = (getListView() as? ListView)?.headerViewsCount ?: 0
                        animationLimit = lastVisible - ofPadding
                    }
                } else {
                    // A measurement still pending from an earlier reset is cancelled before it is
                    // posted again.
                    listView!!.removeCallbacks(scrollRunnable!!)
                }
                listView!!.postDelayed(scrollRunnable, 20)
            }
            root.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    protected fun isAnimatable(position: Int): Boolean {
        // Positions animate only in increasing order, so rows that are scrolled back to do not
        // animate again.
        return position > lastAnimatedPosition && position <= animationLimit
    }

    fun bindListView(listView: AbsListView) {
        listView.adapter = this
        this.listView = listView
    }

    open class ItemHolder(val itemView: View, val itemBackgroundView: View = itemView) {
        init {
            // Storing the holder in the row's tag lets getView recover it when the row is
            // recycled.
            itemView.tag = this
        }
    }

    protected fun getListView(): AbsListView? {
        return listView
    }

    var isHidden = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun isEmpty(): Boolean {
        return isHidden || super.isEmpty()
    }

    fun clearTopViews() {
        topViews.clear()
        // The flag returns to visible, so spacers created later start in the shown state.
        topViewsVisible = true
    }

    protected fun createTopEmptyViewHolder(position: Int = 0) =
            ItemHolder(createTopEmptyView(position))

    private fun createTopEmptyView(position: Int): View {
        // The spacer height is the action bar height minus one divider; a 56 px bar with a 2 px
        // divider gives a 54 px spacer.
        val divider = (listView as? ListView)?.dividerHeight ?: 0
        val listPadding = (ResourceUtils.resolveDimenPixelSize(android.R.attr.actionBarSize, context) - divider)
        val spacerView = View(context)
        // A spacer for an index that is already tracked replaces the old one, so hide and show act
        // on the view that is currently in the list.
        if (topViews.size > position) topViews[position] = spacerView
        else topViews.add(spacerView)
        spacerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listPadding)
        // The returned row is a wrap-content LinearLayout while topViews keeps the inner spacer,
        // so hiding the spacer collapses the row to zero height.
        val holder = LinearLayout(context)
        holder.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        holder.addView(spacerView)
        return holder
    }

    fun setListHeight(height: Int) {
        // The spacers are collapsed and replaced by a top margin on the list of the given height.
        hideTopViews()
        ViewUtils.setMargins(listView, top = height)
    }

    fun hideTopViews() {
        // The visibility flag makes repeated calls do nothing.
        if (!topViews.isEmpty() && topViewsVisible) {
            topViews.forEach {
                it.visibility = View.GONE
            }
            topViewsVisible = false
        }
    }

    fun showTopViews() {
        if (!topViews.isEmpty() && !topViewsVisible) {
            // The top margin from setListHeight is removed before the spacers return, so the
            // offset is not applied twice.
            ViewUtils.setMargins(listView, top = 0)
            topViews.forEach {
                it.visibility = View.VISIBLE
            }
            topViewsVisible = true
        }
    }

    fun areTopViewsVisible() = topViewsVisible

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imageDots -> {
                // The tag holds the data position stored when the row was bound, as
                // LocalListAdapter.bindItemView does.
                val dataPos = view.tag as Int
                selectItem(dataPos, view)
            }
        }
    }

    val resources2: Resources
        get() = context.resources

    protected val selectorRes: Int
        get() = selectorResId
}
