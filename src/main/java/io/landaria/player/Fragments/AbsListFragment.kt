/*
 * Provides a generic base for list screens that load a value of type DATA through an RxJava
 * Observable, keep it in a fragment-scoped DataViewModel, and show it through an adapter on an
 * AbsListView inside a pull-to-refresh layout. onViewCreated either reuses data already held by
 * the view model or calls loadData, whose result goes to onDataLoaded and whose failure goes to
 * onError, which shows an EmptyLayout with the error text. onDataReceived hides the empty layout
 * and attaches the adapter. Scroll positions are kept as paired lists on the state (a first
 * visible position and a top offset, pushed and popped together) and travel through Bundles
 * between fragments and across instance-state restore. The class also runs a wait indicator, tints
 * the fast-scroll thumb by reflection, clips the list to follow the activity's action bar offset,
 * and turns back presses into switches to other list fragments.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import com.mobeta.android.dslv.DragSortListView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.App
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.v.MessageEvent
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.playback.BackPressHandler
import io.landaria.player.Datas.playback.PlaybackListener
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.ActivityResultHandler
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import io.landaria.player.Utils.printDebug
import io.landaria.player.Views.CustomGridView
import io.landaria.player.Views.EmptyLayout
import io.landaria.player.hasBackStackEntries
import io.landaria.player.vk.fragments.AbsHostFragment
import io.landaria.player.vk.fragments.TracksVkFragment
import io.landaria.player.vk.plugin.VkPlugin
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener

/**
 * Implements the activity's listener interfaces so that color filter changes, pull-to-refresh,
 * back presses, playback callbacks and item clicks are delivered straight to the fragment. STATE
 * describes the list, ADAPTER renders it and DATA is what createDataObservable emits.
 */
abstract class AbsListFragment<
        STATE : AbsState<*>,
        ADAPTER : AbsListViewAdapter<*>,
        DATA> : BaseFragment(), AbsMainActivity.ColorFilterListener,
        OnRefreshListener,
        BackPressHandler,
        PlaybackListener,
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Assigned in initView through createDataViewModel, so reading it earlier throws. onDataLoaded
     * and onError write to it only when isDataEnabled is true.
     */
    lateinit var dataViewModel: DataViewModel<DATA>

    protected lateinit var pullToRefreshLayout: PullToRefreshLayout

    /**
     * Gravity last applied to the wait indicator view. It starts at 0, meaning no gravity, and is
     * the default that refreshEmptyState and showWaitIndicator reuse.
     */
    private var lastGravity: Int = 0

    protected lateinit var emptyLayout: EmptyLayout

    /**
     * Found by android.R.id.list in initView and replaced by the grid in setupGridView; null
     * before initView.
     */
    protected var listView: AbsListView? = null

    /**
     * Filled by restoreState from the fragment arguments; lateinit, so a subclass that neither
     * passes a state nor overrides restoreState fails on first use.
     */
    lateinit var state: STATE

    /**
     * Single current position (first visible item) and the top offset of that item relative to the
     * list padding, written by saveScrollPosition and applied by setScrollPosition.
     */
    private var scrollPosition = 0

    private var scrollPaddingTop = 0

    /**
     * Read from a theme attribute in onViewCreated and cleared when the fast scroller cannot be
     * reached by reflection.
     */
    private var fastScrollEnabled = false

    /**
     * Changed only through setBottomMargin; used as the wait indicator's bottom margin for any
     * gravity except CENTER.
     */
    protected var baseBottomMargin = 0
        private set

    /**
     * Takes the first margin given to setBottomMargin while it is still 0 and keeps it afterwards;
     * only a centered indicator uses it.
     */
    private var waitBottomMargin = 0

    /**
     * Thumb drawable found by reflection and cached, so later color filter changes can tint it
     * without another lookup.
     */
    private var thumbDrawable: Drawable? = null

    /**
     * Subscription of the running load; loadData disposes it before starting another and
     * onDestroyView disposes it with the view.
     */
    protected var loadDisposable: Disposable? = null
        private set

    var adapter: ADAPTER? = null

    private var actionBarScrollListener: ActionBarScrollListener? = null

    /**
     * Top offset seen by the last applied updateClipBounds run; null until the first run.
     */
    private var previousScrollPosition: Int? = null

    /**
     * Result of canListScrollDown at the last applied run; set back to null by
     * setActionBarScrollListener so the next sync counts as a change.
     */
    private var previousClipResult: Boolean? = null

    /**
     * Gate for updateClipBounds: turned on by subscribeTouchScrollListener and off in
     * onDestroyView.
     */
    private var scrollBarActive = false

    /**
     * Time of the first touch event of the current gesture, 0 while no gesture is being measured.
     */
    private var touchDownTime = 0L

    /**
     * These four flags start false and are not reassigned in this class, so the open getters that
     * read them return false unless a subclass overrides them.
     */
    private var eventBusEnabled = false

    private var cacheEnabled = false

    private var pullRefreshEnabled = false

    private var refreshAllowed = false


    /**
     * When false, the view model is neither read nor written and onViewCreated always starts a
     * fresh load.
     */
    protected open fun isDataEnabled(): Boolean {
        return true
    }

    /**
     * True when the activity has back stack entries; showStatusText passes the negation to
     * notifyActivity.
     */
    protected open fun isTabletLayout(): Boolean {
        return hasBackStackEntries(activity)
    }

    /**
     * Consulted by isLocked only when the activity has no back stack entries; null leaves the back
     * press unhandled there.
     */
    protected open fun getBackFragment(): Fragment? {
        return null
    }

    private val extraPaddingEnabled = true

    /**
     * Repeated values return at once. Example: starting from 0, setBottomMargin(48) sets both
     * margins to 48; a later setBottomMargin(96) sets baseBottomMargin to 96 while
     * waitBottomMargin stays 48. The empty state is refreshed only while the adapter is shown, so
     * a visible indicator picks up the new margin.
     */
    protected fun setBottomMargin(bottomMargin: Int) {
        if (bottomMargin == baseBottomMargin) return
        baseBottomMargin = bottomMargin
        if (waitBottomMargin == 0) {
            waitBottomMargin = bottomMargin
        }

        if (isRefreshAllowed() && adapter?.isHidden == false) {
            refreshEmptyState()
        }
    }

    /**
     * Intentionally empty; subclasses override it when they track item positions.
     */
    override fun updatePosition(sortType: Int, itemId: Int) {
    }

    /**
     * showWaitIndicator feeds requests into this subject. The handler checks waitIndicatorVisible
     * again at delivery, so a hideWaitIndicator call made in between wins over the earlier show.
     */
    private val waitIndicatorSubject =
            Async.createDebouncedSubject { pair: Pair<Int, View?> ->
                if (waitIndicatorVisible) {
                    updateWaitIndicator(pair.first, pair.second)
                }
            }

    private var waitIndicatorVisible: Boolean = false

    private var waitDrawable: Drawable? = null

    private var waitView: View? = null

    /**
     * Creates the indicator view on first use inside a container in anchorView, then sets its
     * gravity and bottom margin. onDestroyView clears waitView, so each new view hierarchy gets
     * its own indicator. A null anchor does nothing.
     */
    protected fun updateWaitIndicator(gravity: Int, anchorView: View?) {
        if (anchorView == null) return

        if (waitView != null) {
            waitView!!.visibility = View.VISIBLE
        } else {
            // The container is looked up by a fixed id; the !! throws if the anchor view does not
            // contain it.
            val waitContainer = anchorView.findViewById<ViewGroup>(2131166045)!!
            val (indicatorView, indicatorDrawable) = mainActivity!!.createWaitIndicator(waitContainer)
            waitDrawable = indicatorDrawable
            waitView = indicatorView
            waitDrawable?.setColorFilter(AbsMainActivity.colorFilter)
            waitContainer.addView(waitView)
            (waitView!!.layoutParams as FrameLayout.LayoutParams).gravity = lastGravity
        }

        // a centered indicator is moved to the bottom when a bottom margin is known
        var targetGravity = gravity
        // Example: CENTER with waitBottomMargin 48 becomes BOTTOM with margin 48; CENTER with
        // waitBottomMargin 0 stays CENTER with margin 0; any other gravity keeps its value and
        // uses baseBottomMargin.
        val bottomMargin: Int
        if (targetGravity == Gravity.CENTER) {
            if (waitBottomMargin != 0) {
                targetGravity = Gravity.BOTTOM
            }
            bottomMargin = waitBottomMargin
        } else {
            bottomMargin = baseBottomMargin
        }

        // Gravity is written only when it changes, while the margin is written on every call.
        if (targetGravity != lastGravity) {
            lastGravity = targetGravity
            (waitView!!.layoutParams as FrameLayout.LayoutParams).gravity = targetGravity
        }
        (waitView!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = bottomMargin

        // A direct call from a subclass while the indicator is hidden still creates and positions
        // the view but leaves it gone.
        if (!waitIndicatorVisible) {
            hideWaitIndicator()
        }
    }

    /**
     * Shows the indicator at the last used gravity when pull refresh is enabled, and hides it
     * otherwise.
     */
    protected open fun refreshEmptyState() {
        if (isPullRefreshEnabled()) {
            showWaitIndicator(lastGravity, view)
        } else {
            hideWaitIndicator()
        }
    }

    /**
     * The flag is cleared first, so pending deliveries from waitIndicatorSubject are dropped.
     */
    protected open fun hideWaitIndicator() {
        waitIndicatorVisible = false
        waitView?.visibility = View.GONE
    }

    /**
     * Null while there is no adapter, which turns the controller hooks in onActivityResult and the
     * instance-state methods into no-ops.
     */
    protected fun getContextMenuController(): ContextMenuController? = adapter?.actionController

    open fun isSearchTask(): Boolean = false

    open fun isRefreshAllowed(): Boolean = refreshAllowed

    protected open fun isCacheEnabled() = cacheEnabled

    /**
     * Reapplies the current global color filter and hands the pull-to-refresh layout to the
     * activity; needs initView to have run, since both layouts are lateinit.
     */
    open fun attachToActivity() {
        onColorFilterChanged(AbsMainActivity.colorFilter)
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    /**
     * Puts the scroll position lists of the state into the bundle.
     *
     * @param isClear when true the current scroll position is saved to the state first,
     *                otherwise the bundle is marked as restored
     */
    fun transferScrollPositionData(
        dest: Bundle,
        isClear: Boolean = true
    ): Bundle {
        // With isClear the current position is pushed onto the state's lists so the receiving
        // fragment can pop it later; otherwise the bundle is only flagged, and
        // restoreScrollPositionData then pops the top pair into this fragment's fields.
        if (isClear) {
            saveCurrentScrollPosition(state)
        } else {
            dest.putBoolean("scrollPositionRestored", true)
        }

        dest.putIntegerArrayList("scrollPositionList", state.scrollPositionList)
        dest.putIntegerArrayList("scrollPaddingTopList", state.scrollPaddingTopList)

        return dest
    }

    /**
     * Always uses isClear = true, so the current position is pushed before the lists are put into
     * the bundle.
     */
    fun applyScrollBundle(bundle: Bundle) {
        transferScrollPositionData(bundle)
    }

    protected open fun isExtraPaddingEnabled(): Boolean {
        return extraPaddingEnabled
    }

    /**
     * Search tasks and fragments outside an AbsHostFragment get the source unchanged; otherwise
     * the host's scheduleTask may replace it, and a null result from the host keeps the original.
     * The defaults are read from the open getters when the call is made.
     */
    protected fun <T> wrappedObservable(
        source: Observable<T>,
        isSearchTask: Boolean = isSearchTask(),
        cacheEnabled: Boolean = isCacheEnabled(),
        taskName: String = "default"
    ): Observable<T> {
        var wrappedSource = source
        if (!isSearchTask) {
            val hostFragment = parentFragment
            if (hostFragment is AbsHostFragment) {
                wrappedSource =
                        hostFragment.scheduleTask(wrappedSource, this, cacheEnabled, taskName)
                                ?: wrappedSource
            }
        }

        return wrappedSource
    }

    open fun isEventBusEnabled() = eventBusEnabled

    open fun isPullRefreshEnabled(): Boolean {
        return pullRefreshEnabled
    }

    override val layoutId: Int
        get() = 2130903213

    /**
     * A null title becomes an empty string; the resource id is passed alongside it.
     */
    open fun updateTitle() {
        showStatusText(
                state.title.orEmpty(),
                state.titleResId
        )
    }

    open fun isSwipeEnabled() = false

    /**
     * Only a ListView has header views, so a grid always reports 0.
     */
    val headerCount: Int
        get() {
            val listView = listView as? ListView ?: return 0
            return listView.headerViewsCount
        }

    val itemCount: Int
        get() = adapter?.count ?: 0

    /**
     * Example with 2 headers and 10 items: positions 0 and 1 are headers, 2 to 11 are items, and
     * 12 or more (such as a footer) are after the items.
     */
    fun isInHeaderArea(position: Int): Boolean {
        return headerCount > position
    }

    fun isPositionAfterItems(position: Int): Boolean {
        return position >= (itemCount + headerCount)
    }

    fun isPositionInList(position: Int): Boolean {
        return !isInHeaderArea(position) && !isPositionAfterItems(position)
    }

    /**
     * Integer division truncates. Example: screen width 1080, dimension 40 and integer 200 give
     * 1040 / 200 = 5.
     */
    fun calcColumnCount(): Int {
        val dm = (ResourceUtils.getScreenWidth(activity!!.windowManager) -
                resources.getDimensionPixelSize(2131558400)) / context!!.resources
                .getInteger(2131623949)
        return dm
    }

    /**
     * Swaps the list for a CustomGridView inside pullToRefreshLayout and returns the column width.
     * Example: width 1080, dimension 40, horizontalPadding 20 and 4 columns give (1080 - 40 - 40)
     * / 4 = 250. horizontalPadding only shrinks the width calculation; the only padding applied is
     * fastscrollWidth on the left.
     */
    protected fun setupGridView(columnCount: Int, horizontalPadding: Int, fastscrollWidth: Int): Int {
        pullToRefreshLayout.removeView(listView)
        val dm = (ResourceUtils.getScreenWidth(activity!!.windowManager) -
                resources.getDimensionPixelSize(2131558400) -
                horizontalPadding * 2) / columnCount
        val gridView = CustomGridView(activity!!).apply {
            // Keeps the standard list id so later lookups by android.R.id.list find the grid; the
            // empty layout and click listeners are rebuilt for it as well.
            id = android.R.id.list
            emptyLayout = EmptyLayout(activity, this)
            onItemClickListener = this@AbsListFragment
            onItemLongClickListener = this@AbsListFragment
            setColumnWidth(dm)
            setNumColumns(columnCount)
            setSelector(ColorDrawable(Color.TRANSPARENT))
            setPadding(fastscrollWidth, 0, 0, 0)
            setStretchMode(GridView.NO_STRETCH)
            setClipToPadding(false)
        }

        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        pullToRefreshLayout.addView(gridView, params)
        listView = gridView
        return dm
    }

    /**
     * Clips off the list's top `height` pixels when it cannot scroll down, and removes the clip
     * when it can. Work is done only while scrollBarActive is set and when the offset changed
     * (unless ignoreScrollChange), the scroll result changed, or forceUpdate is set. A null scroll
     * result counts as not scrollable.
     */
    fun updateClipBounds(currentScrollPosition: Int, height: Int, paddingTop: Int, reset: Boolean, checkApplyPadding: Boolean,
                         forceUpdate: Boolean, ignoreScrollChange: Boolean) {
        val gridView = this.listView
        if (gridView != null && scrollBarActive) {
            val canScrollDown = mainActivity?.canListScrollDown(gridView, adapter)
            if (currentScrollPosition != previousScrollPosition && !ignoreScrollChange ||
                    previousClipResult != canScrollDown || forceUpdate) {

                previousScrollPosition = currentScrollPosition
                val canClip = canScrollDown != true

                val bounds = if (canClip)
                    Rect(0, height, gridView.width, gridView.height)
                else
                    null

                // Each of the two list classes is asked directly; any other AbsListView goes
                // through ViewCompat.
                if (gridView is DragSortListView) {
                    gridView.setClipBounds(bounds)
                } else if (gridView is CustomGridView) {
                    gridView.setClipBounds(bounds)
                } else {
                    ViewCompat.setClipBounds(gridView, bounds)
                }

                // Without checkApplyPadding this block always runs; with it, it runs on reset when
                // paddingTop is positive or the list can scroll, or when scrollability changed. A
                // scrollable list gets its height minus the divider height; otherwise the
                // adapter's top views are shown and the list is scrolled by paddingTop.
                if (!checkApplyPadding || (reset && (paddingTop > 0 || canScrollDown == true)) || canScrollDown != previousClipResult) {
                    if (canScrollDown == true) {
                        val listDivider = (gridView as? ListView)?.dividerHeight ?: 0
                        adapter?.setListHeight(height - listDivider)
                    } else {
                        adapter?.showTopViews()
                        ViewUtils.scrollListBy(gridView, paddingTop)
                    }
                }
                // Stored after use, so on the next call both comparisons above check against this
                // run.
                previousClipResult = canScrollDown

                onScrollPositionChanged(currentScrollPosition, height, paddingTop)
            }
        }
    }

    /**
     * Hook called after each applied clip update; empty in the base class.
     */
    open fun onScrollPositionChanged(currentScrollPosition: Int, height: Int, paddingTop: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The controller comes from the adapter, so with no adapter every result goes straight to
        // super.
        val controller = getContextMenuController()
        if (controller is ActivityResultHandler) {
            // check for result needed by controller
            val handled = controller.handleActivityResult(requestCode, resultCode, data)

            // a handled result skips the default handling
            if (handled) {
                return
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Registered as a back-press condition in initView and removed in onDestroyView. For the top
     * fragment it scrolls to the first item and returns true; otherwise it returns false.
     */
    private val toolbarDoubleClickListener: () -> Boolean = {
        if (isTopFragment()) {
            setScrollPosition(0, 0)
            true
        } else false
    }

    /**
     * Counts as the top fragment whenever there is no AbsHostFragment parent; otherwise the host
     * decides.
     */
    fun isTopFragment(): Boolean {
        val parent = parentFragment
        return if (parent == null || parent !is AbsHostFragment) {
            true
        } else {
            parent.isCurrentFragment(this)
        }
    }

    /**
     * Marks the indicator visible at once, while the view update goes through the subject. The
     * defaults are evaluated at call time, so they use the current lastGravity and view.
     */
    protected fun showWaitIndicator(gravity: Int = lastGravity, anchorView: View? = view) {
        waitIndicatorVisible = true
        waitIndicatorSubject.onNext(Pair(gravity, anchorView))
    }

    protected fun showTitleRes(titleRes: Int, secondTitle: String) {
        showEmpty(getString(titleRes), secondTitle)
    }

    override fun setFlags(playing: Boolean?, playOrPause: Boolean?) {

    }

    override fun showDialog(dialog: Int, pluginId: String, arg: Boolean) {}

    /**
     * Ignored for other plugins or when there is no adapter. Example: with totalPlaylistEditCount
     * 5 and a playlist of 7 items on a playlist state, removeAndUpdate(5) runs, provided
     * checkOriginal is false or the playlist is PlayingService.audios. With 5 items, or a
     * non-playlist state, only the adapter is refreshed.
     */
    fun notifyPluginChanged(totalPlaylistEditCount: Int, pluginId: String, checkOriginal: Boolean,
                            playlist: AbsAudios<*>?) {
        if (state.pluginId != pluginId || adapter == null) {
            return
        }
        if (playlist != null && state.isPlaylist() && playlist.size() > totalPlaylistEditCount &&
                (!checkOriginal || checkOriginal && PlayingService.audios == playlist)) {
            playlist.removeAndUpdate(totalPlaylistEditCount)
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Uses the lateinit emptyLayout, so it must not be called before initView.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        AppLogger.warn("pull: onChangeColor call! emptyLayout = $emptyLayout")
        emptyLayout.setColorFilter(filter)
        setScrollBarParams(filter)
        waitDrawable?.setColorFilter(filter)
    }

    /**
     * Returns early when fast scroll is off and no replacement drawable is given. The reflection
     * lookup runs when forced, when no thumb is cached yet, or when fast scroll is off; the last
     * case is reached only with a drawable.
     */
    protected fun setScrollBarParams(filter: ColorFilter?, force: Boolean = false, drawable: Drawable? = null) {
        if (!fastScrollEnabled && drawable == null) return

        if (force || thumbDrawable == null || !fastScrollEnabled) {
            // the fast scroller thumb is not public, so it is reached by reflection
            val fastScroller: Any

            try {
                val scrollerField = try {
                    // Two private field names are tried for the scroller; if neither works, fast
                    // scroll is switched off for this fragment.
                    AbsListView::class.java.getDeclaredField("mFastScroller")
                } catch (e: NoSuchFieldException) {
                    AbsListView::class.java.getDeclaredField("mFastScroll")
                }
                scrollerField.isAccessible = true
                fastScroller = scrollerField.get(listView)
            } catch (e: Exception) {
                fastScrollEnabled = false
                return
            }

            // First tries an ImageView thumb field and then a drawable field; when both fail, the
            // exception from the first attempt is logged.
            try {
                val field = fastScroller.javaClass.getDeclaredField("mThumbImage")
                field.isAccessible = true
                val mThumbImage = field.get(fastScroller) as ImageView
                if (drawable != null) {
                    mThumbImage.setImageDrawable(drawable)
                }
                thumbDrawable = mThumbImage.drawable
            } catch (e: Exception) {
                try {
                    val field = fastScroller.javaClass.getDeclaredField("mThumbDrawable")
                    field.isAccessible = true
                    val currentThumb = field.get(fastScroller) as Drawable
                    if (drawable != null) {
                        field.set(fastScroller, drawable)
                    }
                    thumbDrawable = currentThumb
                } catch (e2: Exception) {
                    AppLogger.logException(e)
                }
            }

        }

        // Tinting applies only while fast scroll is still enabled after the lookups above.
        if (fastScrollEnabled) thumbDrawable?.setColorFilter(filter)
    }

    /**
     * Inflates the list menu, then drops the search item while the activity's toolbar search
     * helper exists.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(2131755025, menu)
        if (mainActivity?.toolbarHelper != null) {
            menu.removeItem(R.id.menu_search)
        }
    }

    /**
     * Returning null makes text typed into the toolbar search do nothing.
     */
    abstract fun createSearchFragment(): SearchResultFragment?

    open fun onDataLoaded(data: DATA, isNew: Boolean, afterCreation: Boolean) {
        // This base part clears the refreshing indicator and, when data is enabled, keeps the
        // result in the view model so that onViewCreated can reuse it after the view is recreated.
        updateRefreshState()
        if (isDataEnabled()) {
            dataViewModel.setData(data)
        }
    }

    /**
     * Hides the adapter's content, shows the loading state of the empty layout and hands the
     * pull-to-refresh layout back to the activity.
     */
    protected fun showLoadingState() {
        if (adapter != null) {
            adapter!!.isHidden = true
        }
        emptyLayout.showLoading()
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    protected fun showStatusText(text: String, textRes: Int) {
        // The text is blanked while the toolbar search helper exists and no search result screen
        // is open.
        notifyActivity(if (mainActivity?.toolbarHelper != null && !SearchResultFragment.isSearchOpened()) "" else text, textRes, !isTabletLayout())
    }

    open fun onStartDragging() {
    }

    open fun onStopDragging() {
    }

    /**
     * Hides the adapter and shows both texts. Only the top fragment reattaches pull-to-refresh,
     * and a wait indicator is hidden only for refresh-capable lists.
     */
    protected open fun showEmpty(text: String, secondaryText: String) {
        adapter?.isHidden = true
        emptyLayout.show()
        emptyLayout.setTitle(text)
        emptyLayout.setSubtitle(secondaryText)
        if (isTopFragment()) {
            mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
        }

        if (isRefreshAllowed()) {
            hideWaitIndicator()
        }
    }

    /**
     * Stops the refreshing state and clears the stored data so the next onViewCreated reloads,
     * then shows the throwable's message under a fixed title resource.
     */
    open fun onError(e: Throwable) {
        updateMainFragment(false)
        e.printDebug()
        if (isDataEnabled()) {
            dataViewModel.setData(null)
        }
        showTitleRes(2131230780, Errors.getThrowableMessage(e))
    }

    /**
     * Ignored when the fragment is unavailable or when item names another state's item. Example:
     * justNotify false and reloadImages false reload the data; either flag true only resyncs the
     * menu selection (when the menu shows this state) and refreshes the adapter.
     */
    override fun onNeedToRefresh(justNotify: Boolean, reloadImages: Boolean, item: Int?, ids: ArrayList<Int>?) {
        if (isUnavailable) {
            return
        }
        AppLogger.warn("sort: onNeedToRefresh item = $item, justNotify = $justNotify, reloadImages = $reloadImages")
        if (item != null && item != state.itemId) {
            return
        }
        if (!justNotify && !reloadImages) {
            loadData()
        } else {
            mainActivity?.menuFragment?.let {
                if (it.isStateSelected(state)) {
                    mainActivity?.selectMenuItemByState(state, true)
                }
            }
            adapter?.notifyDataSetChanged()
        }
    }

    open fun onDataReceived(data: DATA) {
        // With no adapter yet, whatever showData leaves in adapter is set on the list and then
        // given onRelease. An existing adapter is unhidden before showData and attached only if
        // the list has none, which happens after a new view was built.
        emptyLayout.hide()

        if (adapter == null) {
            showData(data)
            listView!!.adapter = adapter
            releaseAdapter(adapter)
        } else {
            adapter!!.isHidden = false
            showData(data)
            if (listView!!.adapter == null) {
                listView!!.adapter = adapter
            }
        }

        if (isRefreshAllowed()) {
            refreshEmptyState()
        }
    }

    /**
     * Receives the data when it should be displayed; subclasses fill or create the adapter here.
     */
    protected abstract fun showData(data: DATA)

    /**
     * Produces the load that loadData wraps, runs through io() and binds to the lifecycle.
     */
    protected abstract fun createDataObservable(): Observable<DATA>


    /**
     * Adds the item only when there is no toolbar helper, at order 10 and always shown as an
     * action.
     */
    protected fun addMenuItem(menu: Menu) {
        if (mainActivity?.toolbarHelper == null) {
            menu.add(Menu.NONE, 2131165628, 10, getString(2131231288)).run {
                setIcon(ResourceUtils.resolveAttributeResourceId(2130772055, activity!!))
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    /**
     * For lists with both refresh flags the block is not run: unless a pull refresh is already
     * running, the empty layout and the adapter are hidden and a centered wait indicator is shown.
     * Otherwise the block runs at once.
     */
    fun runOrRefresh(block: () -> Unit) {
        if (isRefreshAllowed() && isPullRefreshEnabled()) {
            if (!pullToRefreshLayout.isRefreshing) {
                emptyLayout.hide()
                adapter?.isHidden = true
                showWaitIndicator(Gravity.CENTER)
            }
        } else {
            block()
        }
    }

    /**
     * The search starts from this list's state and leads back to this fragment
     * (SearchResultFragment.getBackFragment). A local list's state is pushed first, as for any
     * step into another list.
     */
    private fun createSearchState(): AbsState<*> {
        (state as? LocalState)?.savePreviousData()
        // Inside apply, filter is the clone's own filter, so previousFilter keeps the text the
        // list had; the class name is kept so the search can return here.
        return state.clone().apply {
            previousFilter = filter
            previousFragmentInSearch = this@AbsListFragment.javaClass.name
        }
    }

    /**
     * Accepts null and then does nothing.
     */
    protected fun releaseAdapter(adapter: AbsListViewAdapter<*>?) {
        adapter?.onRelease()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opening the search also clears the toolbar title unless a search result screen is open.
        // Every text change then builds a new search fragment from a fresh clone of the state, but
        // only while this fragment still has a view. The item always falls through to super.
        when (item.itemId) {
            R.id.menu_search -> {
                mainActivity?.showToolbarSearch(null)
                // we need to recreate menu to hide search button
                activity?.invalidateOptionsMenu()

                mainActivity?.toolbarHelper?.hideKeyboard()
                if (!SearchResultFragment.isSearchOpened()) {
                    mainActivity?.toolbar?.title = ""
                }

                mainActivity?.toolbarHelper?.setTextListener { _ ->
                    if (view != null) {
                        createSearchFragment()?.let { switchContent(it.setState(createSearchState()), false) }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves the controller's state, refreshes and stores the single current position and, for a
     * LocalState only, the pushed position lists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val actionController = getContextMenuController()
        if (actionController is ContextMenuController.BundleStateListener) {
            actionController.onSaveInstanceState(outState)
        }

        saveScrollPosition()
        outState.putInt("scrollPosition", scrollPosition)
        outState.putInt("scrollPaddingTop", scrollPaddingTop)
        (state as? LocalState)?.let {
            outState.putIntegerArrayList("scrollPositionList", it.scrollPositionList)
            outState.putIntegerArrayList("scrollPaddingTopList", it.scrollPaddingTopList)
        }
    }

    /**
     * Restores the single position and the state's lists; when a position list was saved, the
     * matching padding list must be there too, or the !! throws. The position is then applied
     * after layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("scrollPosition", 0)
            scrollPaddingTop = savedInstanceState.getInt("scrollPaddingTop", 0)
            savedInstanceState.getIntegerArrayList("scrollPositionList")?.let {
                state.scrollPositionList = it
                state.scrollPaddingTopList = savedInstanceState.getIntegerArrayList("scrollPaddingTopList")!!
            }
        }
        setScrollPosition()
        mainActivity?.showActionBar(animated = false)
        mainActivity?.invalidateToolbar()
    }

    /**
     * Pops the last saved pair and scrolls to it; empty lists leave the list where it is.
     */
    fun restoreScrollPosition(state: AbsState<*>) {
        if (state.scrollPositionList.lastIndex >= 0) {
            setScrollPosition(state.scrollPositionList.last(), state.scrollPaddingTopList.last())
            removeLastScrollPosition(state)
        }
    }

    /**
     * Saves the current scroll position to the state's lists.
     */
    fun saveCurrentScrollPosition(state: AbsState<*>) {
        saveScrollPosition()
        state.scrollPositionList.add(scrollPosition)
        state.scrollPaddingTopList.add(scrollPaddingTop)
    }

    /**
     * The values are stored at once but applied in a runnable posted to the list, so they take
     * effect once the list is laid out. A ListView scrolls exactly to the offset; other lists move
     * only when the first visible item differs from the target.
     */
    fun setScrollPosition(selection: Int = scrollPosition, paddingTop: Int = scrollPaddingTop) {
        scrollPosition = selection
        scrollPaddingTop = paddingTop

        listView?.post {
            if (listView is ListView) {
                (listView as ListView).setSelectionFromTop(selection, paddingTop)
            } else {
                val position = listView?.firstVisiblePosition
                if (position == null || position != selection) {
                    listView?.setSelection(selection)
                    listView?.smoothScrollToPositionFromTop(selection, paddingTop, 0)
                }
            }
        }
    }

    /**
     * Example: list padding 16 and first child top 6 give scrollPaddingTop -10, an item scrolled
     * partly out of view. With no children the offset is 0; with no list nothing changes.
     */
    fun saveScrollPosition() {
        listView?.let {
            scrollPosition = it.firstVisiblePosition
            val view = it.getChildAt(0)
            val top = view?.top?.minus(it.paddingTop) ?: 0
            scrollPaddingTop = top
        }
    }

    /**
     * Removes the same index from both lists, so they must stay the same length.
     */
    fun removeLastScrollPosition(state: AbsState<*>) {
        val removeIndex = state.scrollPositionList.lastIndex

        if (removeIndex >= 0) {
            state.scrollPositionList.removeAt(removeIndex)
            state.scrollPaddingTopList.removeAt(removeIndex)
        }
    }

    /**
     * Fills empty state lists from the arguments, then pops the top pair into this fragment's
     * fields only if the arguments carry the restored flag. Example: lists [3, 10] and [0, -8]
     * give scrollPosition 10 and scrollPaddingTop -8, leaving [3] and [0].
     */
    fun restoreScrollPositionData(restoredState: AbsState<*>): AbsState<*> {
        if (restoredState.scrollPositionList.isEmpty() && arguments != null) {
            arguments!!.getIntegerArrayList("scrollPositionList")?.let {
                restoredState.scrollPositionList = it
                restoredState.scrollPaddingTopList =
                        arguments!!.getIntegerArrayList("scrollPaddingTopList")!!
            }
        }
        if (!restoredState.scrollPositionList.isEmpty() && arguments?.getBoolean("scrollPositionRestored", false) == true) {
            val lastIndex = restoredState.scrollPositionList.lastIndex
            if (lastIndex >= 0) {
                scrollPosition = restoredState.scrollPositionList[lastIndex]
                scrollPaddingTop = restoredState.scrollPaddingTopList[lastIndex]
                restoredState.scrollPositionList.removeAt(lastIndex)
                restoredState.scrollPaddingTopList.removeAt(lastIndex)
            }
        }

        return restoredState
    }

    /**
     * Enables the options menu and reads the state before any view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        restoreState(savedInstanceState)
    }

    /**
     * Reads the state the fragment was given; BaseFragment.setState puts it in the arguments.
     * Lists that build their own state override this.
     */
    protected open fun restoreState(savedInstanceState: Bundle?) {
        // Without that argument the state stays uninitialized.
        arguments?.getParcelable<STATE>("extra.state")?.let { state = it }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        if (isEventBusEnabled()) {
            val eventBus = EventBus.getDefault()
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this)
            }
        }
        updateTitle()
        listView = view.findViewById<AbsListView>(android.R.id.list)

        // Divider removal and the themed footer apply only to the default state and only to a
        // ListView.
        if (state.isDefaultState) {
            val list = listView as? ListView
            if (list != null) {
                if (ResourceUtils.resolveBooleanAttr(2130772836, context!!)) {
                    list.dividerHeight = 0
                }
                val footerHeight = ResourceUtils.resolveDimenPixelSize(2130772837, context!!)
                if (footerHeight != 0) {
                    val footer = View(context!!)
                    footer.background = ResourceUtils.resolveDrawable(2130772838, context!!)
                    footer.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight)
                    list.addFooterView(footer)
                }
            }
        }

        emptyLayout = EmptyLayout(activity, listView)
        listView!!.onItemClickListener = this
        listView!!.onItemLongClickListener = this
        pullToRefreshLayout = view.findViewById(R.id.pullToRefresh)
        if (isTopFragment()) {
            mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
        }
        mainActivity?.addBackPressCondition(toolbarDoubleClickListener)

        if (parentFragment is AbsHostFragment) {
            // Installed only inside a host fragment; it always returns false, so touches still
            // reach the list. Example: once the first event is recorded, an ACTION_UP within 199
            // ms calls onScroll(false, null, false). Events are ignored while the top offset is 0,
            // while this is not the top fragment, or while the list cannot scroll down.
            pullToRefreshLayout.setOnTouchListener { _, event ->
                if (mainActivity!!.topOffset != 0 && isTopFragment()) {
                    if (listView != null && !mainActivity!!.canListScrollDown(listView!!, adapter)) {
                        return@setOnTouchListener false
                    }
                    if (touchDownTime == 0L) {
                        touchDownTime = System.currentTimeMillis()
                    }
                    if (event.action == MotionEvent.ACTION_UP) {
                        // a short tap on the list notifies the action bar scroll listener
                        if (System.currentTimeMillis() - touchDownTime < 200) {
                            actionBarScrollListener?.onScroll(false, null, false)
                        }
                        touchDownTime = 0L
                    }
                }
                false
            }
        }
        dataViewModel = createDataViewModel()
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun createDataViewModel(): DataViewModel<DATA> {
        // Scoped to this fragment, so the stored data outlives a recreated view for as long as the
        // fragment itself lives.
        return ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<DATA>
    }

    /**
     * Order matters: padding and controller state come first, then the fast-scroll thumb, then the
     * load decision, and only then the activity-level listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The default state can turn off the extra top padding through a theme attribute;
        // otherwise a second attribute decides, and isExtraPaddingEnabled can reduce the padding
        // to 0.
        val disableExtraPadding = state.isDefaultState &&
                ResourceUtils.resolveBooleanAttr(2130772840, context!!)

        if (!disableExtraPadding && ResourceUtils.resolveBooleanAttr(2130772586, context!!)) {
            val extraPadding = if (isExtraPaddingEnabled()) {
                ResourceUtils.resolveDimenPixelSize(2130772302, context!!)
            } else {
                0
            }
            ViewUtils.addPaddingTop(listView, extraPadding)
        }

        if (savedInstanceState != null) {
            val actionController = getContextMenuController()
            if (actionController is ContextMenuController.BundleStateListener) {
                actionController.onRestoreInstanceState(savedInstanceState)
            }
        }

        fastScrollEnabled = ResourceUtils.resolveBooleanAttr(2130772351, activity!!)
        emptyLayout.setColorFilter(AbsMainActivity.colorFilter)

        val actionBarHeight = (parentFragment as? AbsHostFragment)?.actionBarHeight
        // On API 23 and above inside a host with an action bar, the thumb is inset from the top by
        // the action bar height.
        val drawPadding = if (actionBarHeight != null && actionBarHeight != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val drawable = ResourceUtils.resolveDrawable(android.R.attr.fastScrollThumbDrawable, context!!)
            InsetDrawable(drawable, 0, actionBarHeight, 0, 0)
        } else {
            null
        }

        setScrollBarParams(AbsMainActivity.colorFilter, true, drawPadding)
        updatePullToRefreshPadding()
        // With no adapter, or when data is disabled, the indicator is shown (for search only when
        // the filter is not blank) and then cached data is reused or a load starts. An existing
        // adapter is only rebound to the new list view.
        if (adapter == null || !isDataEnabled()) {
            if (isRefreshAllowed()) {
                if (this is SearchResultFragment) {
                    val filter = (this as SearchResultFragment).state.filter
                    if (!filter.isNullOrBlank()) {
                        showWaitIndicator(Gravity.CENTER, view)
                    }
                } else {
                    showWaitIndicator(Gravity.CENTER, view)
                }
            }

            if (isDataEnabled()) {
                val data = dataViewModel.getData()
                if (data == null) {
                    loadData(afterCreation = true)
                } else {
                    onDataLoaded(data, false, true)
                }
            } else {
                loadData(afterCreation = true)
            }
        } else {
            adapter!!.bindListView(listView!!)
        }

        val main = mainActivity

        if (savedInstanceState == null) {
            main!!.invalidateToolbar()
        }

        val parent = parentFragment
        // Inside a host only the current fragment takes the playback and back-press roles, and it
        // never registers for color filter changes; a fragment outside a host takes all three.
        if (parent is AbsHostFragment) {
            if (parent.isCurrentFragment(this)) {
                main!!.setPlaybackListener(this)
                main.setBackPressHandler(this)
            }
        } else {
            main!!.setOnColorFilterListener(this)
            main.setPlaybackListener(this)
            main.setBackPressHandler(this)
        }
    }

    /**
     * A license change can change the banner height, so the top padding is recalculated.
     */
    override fun onLicenseResolved(licenseState: ResolvedLicense) {
        updatePullToRefreshPadding()
    }

    /**
     * Clearing the previous result makes the next clip update count as a change.
     */
    fun setActionBarScrollListener(actionBarScrollListener: ActionBarScrollListener) {
        this.actionBarScrollListener = actionBarScrollListener
        previousClipResult = null
    }

    /**
     * Requires both an activity and a scroll listener. The first activation is posted to the list
     * and syncs once; later calls do nothing until onDestroyView clears the flag.
     */
    fun subscribeTouchScrollListener() {
        if (mainActivity == null || actionBarScrollListener == null) return

        listView?.post {
            if (!scrollBarActive) {
                scrollBarActive = true
                syncActionBarScroll()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Skipped while the activity is popping; for the top fragment the menu selection is posted
        // to the app handler.
        mainActivity?.runIfNotPopping {
            if (isTopFragment()) {
                App.handler.post {
                    mainActivity?.selectMenuItemByState(state)
                }
            }
        }
    }

    override fun isLocked(): Boolean {
        // A modified queue not reached from a search is never locked.
        if (state.isQueueModified && state.previousFragmentInSearch == null) {
            return false
        }

        var prevState = state.previousState

        // When the previous state's queue was modified, back goes to a tracks fragment chosen by
        // plugin, built from that state (or, for the current plugin, the playing service's state)
        // after reset, with queueModified set to 2 if it was unmodified.
        if (prevState != null && prevState.isQueueModified) {
            val targetFragment: BaseFragment = if (state.pluginId == VkPlugin.pluginId) {
                TracksVkFragment()
            } else {
                TracksLocalFragment()
            }

            if (state.isCurrentPlugin) {
                prevState = PlayingService.audios.state
            }

            prevState.reset()

            if (prevState.isQueueUnmodified) {
                prevState.queueModified = 2
            }

            switchContent(targetFragment.setState(prevState))

            return true
        }

        // With an empty back stack, a back fragment from getBackFragment replaces this one and the
        // press is consumed.
        if (!hasBackStackEntries(activity)) {
            val backFragment = getBackFragment()
            if (backFragment != null) {
                switchContent(backFragment, false)
                return true
            }
        }

        return false
    }

    override fun canPlay(): Boolean {
        return false
    }

    override fun onItemSelected(position: Int) {}

    override fun onDismiss() {}

    override fun onEmpty() {}

    override fun onError() {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Undoes the view-level registrations, cancels the load, stops refreshing under this
        // fragment's key and clears the indicator references so that the next view creates new
        // ones.
        if (isEventBusEnabled()) {
            val eventBus = EventBus.getDefault()
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        }

        AppLogger.warn("onDestroyView in fragment, isAdded = $isAdded")
        loadDisposable?.dispose()
        mainActivity?.let {
            if (isTopFragment()) {
                it.stopRefreshing(buildStateKey())
            }
            // Only a fragment without a parent detaches the activity-level listeners, matching how
            // onViewCreated registered them.
            if (parentFragment == null) {
                it.removeColorFilterListener(this)
                it.setPlaybackListener(null)
                it.setBackPressHandler(null)
            }

            it.toolbarHelper?.setTextListener(null)
            it.removeBackPressCondition(toolbarDoubleClickListener)
        }

        scrollBarActive = false
        adapter?.clearTopViews()
        waitView = null
        waitDrawable = null
    }

    override fun onBackPressed(): Boolean {
        // An unavailable fragment never consumes back; otherwise closing the toolbar search comes
        // before isLocked.
        return !isUnavailable && (handleSearchBack() || isLocked())
    }

    fun handleSearchBack(): Boolean {
        // Any list other than a search result closes the open toolbar search and consumes the
        // press.
        if (this !is SearchResultFragment && mainActivity?.toolbarHelper != null) {
            mainActivity?.closeToolbarSearch()
            updateTitle()
            activity?.invalidateOptionsMenu()
            return true
        }

        return false
    }

    /**
     * A pull gesture always triggers a full reload.
     */
    override fun onRefreshStarted(view: View?) {
        loadData()
    }

    /**
     * Marks refreshing unless the load comes right after creation. The previous load is disposed
     * before the availability check, so it is cancelled even when no new load starts. The
     * subscription ends on ON_DESTROY, and results that arrive while unavailable are dropped.
     */
    open fun loadData(afterCreation: Boolean = false) {
        AppLogger.warn("sort: loadData. afterCreation $afterCreation isKilled = ${isUnavailable}")
        if (isRefreshAllowed() && !afterCreation) {
            updateMainFragment(true)
        }
        loadDisposable?.dispose()
        if (isUnavailable) {
            AppLogger.warn("loadData called when fragment is null!")
            return
        }

        val mainTask = createDataObservable()
        loadDisposable = wrappedObservable(mainTask).io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ data ->
                    if (isUnavailable) {
                        AppLogger.warn("onLoadData is called when fragment is null!")
                    } else {
                        onDataLoaded(data, true, afterCreation)
                    }
                }, { onError(it) })
    }

    open fun updateRefreshState() {
        // Posted to the layout so the refreshing state is cleared after the current frame's work.
        if (isRefreshAllowed()) {
            pullToRefreshLayout.post {
                updateMainFragment(false)
            }
        }
    }

    fun updatePullToRefreshPadding() {
        // Pads the top by the banner height (0 without an ad controller), only for an available
        // fragment inside a parent.
        if (!isUnavailable && parentFragment != null) {
            val adHeight = mainActivity?.adController?.bannerHeight ?: 0
            ViewUtils.setPadding(pullToRefreshLayout, t = adHeight)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageReceived(event: MessageEvent) {
    }

    open fun updateMainFragment(needSet: Boolean) {
        // The key combines the class name with the index in the host, so sibling fragments of one
        // class keep separate refreshing states.
        mainActivity?.setRefreshing("fragment_main", needSet, buildStateKey(),
                isTopFragment())
    }

    /**
     * Example: actionBarSize 56, topOffset 20 and a previous offset of 30 give height 36 and
     * paddingTop -10; with no previous offset the padding equals the offset.
     */
    fun syncActionBarScroll(forceUpdate: Boolean = false, ignoreScrollChange: Boolean = false, checkApplyPadding: Boolean = true) {
        if (mainActivity != null) {
            val currentScrollPosition = mainActivity!!.topOffset
            updateClipBounds(mainActivity!!.topOffset, mainActivity!!.actionBarSize - mainActivity!!.topOffset,
                    currentScrollPosition - (previousScrollPosition ?: 0), true,
                    checkApplyPadding, forceUpdate, ignoreScrollChange)
        }
    }

    /**
     * scrollThreshold is kept for implementations; this class calls onScroll only with (false,
     * null, false) after a short tap.
     */
    abstract class ActionBarScrollListener(val scrollThreshold: Int) {

        abstract fun onScroll(scrollField: Boolean, scrollTop: Int?, isLandscape: Boolean)
    }

    private fun buildStateKey(): String {
        val hostFragment = parentFragment
        // Example: class name plus "2" for the third fragment in a host, or plus "0" without a
        // host.
        val fragmentIndex = if (hostFragment is AbsHostFragment) {
            hostFragment.indexOfFragment(this)
        } else {
            0
        }

        return javaClass.name + fragmentIndex
    }

    companion object {

        fun createAnimation(type: Int, context: Context) :
                Animation {
            // Types 1 to 6 map to fixed animation resources; any other value throws.
            val id = when (type) {
                1 -> 2130837540
                2 -> 2130837538
                3 -> 2130837541
                4 -> 2130837542
                5 -> 2130837543
                6 -> 2130837539
                else -> throw IllegalArgumentException("Unknown type of adapter")
            }

            return AnimationUtils.loadAnimation(context, id)
        }

        fun hideKeyboard(viewFocused: View) {
            val inputMethodManager = viewFocused.context.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(
                    viewFocused.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
            )
        }

        fun showKeyboard(viewFocused: View) {
            // Focus is requested first because showSoftInput acts on the focused view.
            viewFocused.requestFocus()
            val inputMethodManager = viewFocused.context.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(viewFocused, InputMethodManager.SHOW_IMPLICIT)
        }

        fun hideKeyboardDelayed(viewFor: View) {
            // Posted so it runs after the view's pending work, when it is attached to a window.
            viewFor.post { hideKeyboard(viewFor) }
        }
    }
}
