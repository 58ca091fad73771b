/*
 * Hosts a tabbed ViewPager of list fragments under the main activity's action bar, with custom tab
 * views, per-tab gradient highlights and tinting from the activity's color filter. Subclasses
 * supply the tab count, the initial tab, the fragment for each position and its tab id. initView
 * wires the adapter and tab strip, onActivityCreated hooks into the activity (color filter
 * listener, action bar scroll, shadow), and onDestroyView hands those back. Page callbacks keep
 * tab activation, gradient alpha and per-page action bar scroll sync in step with the pager, while
 * a scheduler runs child fragments' observables one at a time.
 */
package io.landaria.player.vk.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.astuetz.PagerSlidingTabStrip
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.playback.PlaybackListener
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.resetImageColorFilter
import io.landaria.player.Views.setBackgroundColorFilter
import io.landaria.player.vk.plugin.VkState
import java.util.Collections
import java.util.LinkedHashMap

/**
 * getCustomTabView and the custom text color branch of initView dereference tabViews entries with
 * !!, so addTab must have filled those slots before the tab strip or that branch reads them.
 */
abstract class AbsHostFragment : BaseFragment(),
        AbsMainActivity.ColorFilterListener,
        ViewPager.OnPageChangeListener {

    private lateinit var viewPager: ViewPager
    private lateinit var tabs: PagerSlidingTabStrip
    /**
     * Sized to tabCount in initView; a slot stays null until addTab fills it.
     */
    private lateinit var tabViews: Array<View?>
    /**
     * A slot stays null when the inflated tab layout has no tab_gradient view, and every gradient
     * helper skips null slots.
     */
    private lateinit var viewGradients: Array<View?>
    /**
     * Borrowed from the activity in onActivityCreated and handed back, visible again, in
     * onDestroyView.
     */
    private var shadowView: View? = null
    private var useIndicatorColor = false
    private var useTabBackgroundFilter = false
    protected var vkState: VkState? = null
        private set
    /**
     * The page last handled by onPageSelected, seeded from the pager in onViewCreated; getItem
     * compares against it to decide whether to send tab analytics.
     */
    var currentPosition = 0
        private set
    /**
     * Layout resolved from the tabLayout theme attribute; addTab inflates it once per tab.
     */
    private var tabLayoutRes = 0
    /**
     * Pixel height from the toolbar style's layout_height, read in onAttach; it is 0 when the
     * style does not define it.
     */
    var actionBarHeight: Int = 0
        private set

    abstract val tabCount: Int

    /**
     * Captured from the first tab's text only when the theme sets needCustomTextColor; while it is
     * null, updateTabTextColors does nothing.
     */
    private var tabTextColors: ColorStateList? = null

    override val layoutId = R.layout.fragment_host

    /**
     * The pager's current item gets the theme color on its text and the activity color filter on
     * its icon, and every other tab goes back to the captured colors with an unfiltered icon.
     */
    private fun updateTabTextColors() {
        tabTextColors?.let { tabTextColors ->
            var i = 0
            val len = tabCount
            while (i < len) {
                tabViews[i]?.let { customTabView ->
                    val text = customTabView.findViewById<TextView>(R.id.tabText)
                    val imageIcon = customTabView.findViewById<ImageView>(R.id.tabIcon)

                    if (i == viewPager.currentItem) {
                        text.setTextColor(
                                AbsMainActivity.themeColor)
                        imageIcon.setColorFilter(AbsMainActivity.colorFilter)
                    } else {
                        text.setTextColor(tabTextColors)
                        imageIcon.resetImageColorFilter()
                    }
                }
                i++
            }
        }
    }

    lateinit var trackListenerDelegate: TrackListenerDelegate

    /**
     * Supplied by the activity through setScrollCallback in onActivityCreated, and invoked from
     * each page's scroll listener set up in TabAdapter.instantiateItem.
     */
    private lateinit var mainScrollChangeSender: (Int, Boolean, Int?, Boolean) -> Unit
    private lateinit var adapter: TabAdapter

    /**
     * Theme decides the mode: with useTabBackgroundFilter the strip background is replaced by a
     * gradient when colorDrawableToGradient returns one, and then tinted; otherwise each tab's
     * gradient view is tinted and redrawn.
     */
    private fun applyColorFilter() {
        updateTabTextColors()
        if (useTabBackgroundFilter) {
            val background = tabs!!.background
            ResourceUtils.colorDrawableToGradient(background)?.let { gradient ->
                tabs!!.setBackgroundDrawable(gradient)
            }
            tabs!!.background.colorFilter = AbsMainActivity.colorFilter
        } else {
            val colorFilter = AbsMainActivity.colorFilter
            for (settingsGradientView in viewGradients.filterNotNull()) {
                settingsGradientView.setBackgroundColorFilter(colorFilter)
                settingsGradientView.invalidate()
            }
        }
    }

    /**
     * Only the visible page's fragment is told about the new filter; the host then retints its own
     * tabs.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        if (isUnavailable) return

        findFragment(viewPager.currentItem)?.onColorFilterChanged(colorFilter)
        if (useIndicatorColor) {
            tabs!!.setIndicatorColor(AbsMainActivity.themeColor)
        }
        applyColorFilter()
    }

    /**
     * Pages whose action bar scroll was already synced during the current drag; it is cleared when
     * the pager goes idle, so each page syncs at most once per gesture unless forced.
     */
    private val activatedTabs = LinkedHashMap<Int, Boolean>()
    /**
     * -1 means no tab chosen yet; because this is a field of the fragment, initView reuses a value
     * left from an earlier view instead of calling getInitialTab again.
     */
    private var selectedTab = -1
    private var isTabAnimated: Boolean = false

    /**
     * force reapplies the same index, which onActivityCreated needs because freshly inflated tab
     * views start without the activated state.
     */
    private fun setTabActivated(index: Int, force: Boolean = false) {
        if (index == selectedTab && !force) {
            return
        }
        selectedTab = index

        for (i in 0 until tabCount) {
            tabViews[i]?.isActivated = i == index
        }
    }

    /**
     * Scale and alpha move together so the highlight shrinks as it fades; a NaN alpha leaves the
     * view untouched.
     */
    private fun setGradientAlpha(index: Int, alpha: Float) {
        viewGradients[index]?.let {
            if (!alpha.isNaN()) {
                it.scaleY = alpha
                it.alpha = alpha
                it.scaleX = alpha
            }
        }
    }

    private fun setGradientsSelected(currentSelectedIndex: Int) {
        viewGradients.forEachIndexed { index, _ ->
            setGradientAlpha(index, if (index == currentSelectedIndex) 1f else 0f)
        }
    }


    /**
     * Skips pages already marked in activatedTabs unless force is set, then asks that page to sync
     * its scroll with the action bar.
     */
    private fun syncActionBarScroll(index: Int, force: Boolean=false) {
        if (force || activatedTabs[index] != true) {
            activatedTabs[index] = true
            findFragment(index)?.syncActionBarScroll()
        }
    }


    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so the tag
     * finds the page without keeping references. A failed cast or lookup is reported to Errors and
     * yields null.
     */
    private fun findFragment(i: Int): AbsListFragment<*, *, *>? {
        return try {
            val tag = "android:switcher:${R.id.pagerTabs}:$i"
            childFragmentManager.findFragmentByTag(tag) as AbsListFragment<*, *, *>?
        } catch (e: Exception) {
            Errors.onIgnoredError(e)
            null
        }
    }

    /**
     * The typed array is recycled in finally, so it is released even when reading the dimension
     * throws.
     */
    private fun loadActionBarHeight(ctx: Activity) {
        val styledAttrs = ResourceUtils.obtainThemedStyledAttrs(
                ctx, R.attr.toolbarStyle, intArrayOf(android.R.attr.layout_height))
        actionBarHeight = try {
            styledAttrs.getDimensionPixelSize(0, 0)
        } finally {
            styledAttrs.recycle()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        loadActionBarHeight(activity!!)
    }

    companion object;

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentPosition = viewPager!!.currentItem
    }

    /**
     * Returns 0 when the fragment is not one of the pages, so its scheduled tasks are treated as
     * belonging to the first page.
     */
    fun indexOfFragment(fragment: Fragment): Int = (0 until tabCount).firstOrNull {
        fragment == findFragment(it)
    } ?: 0


    /**
     * subject is a gate that emits true once the scheduler starts this task. id joins the task
     * name and page index, so enqueueing the same name for the same page replaces the earlier
     * queue entry.
     */
    data class Task(
            val subject: AsyncSubject<Boolean>,
            val index: Int,
            val isRestrictionActive: Boolean,
            val id: String
    ) {
        private var doOnFinally: (() -> Unit)? = null

        fun doFinally() {
            doOnFinally?.invoke()
        }

        /**
         * The callback is stored before the subject completes, because completion can let the work
         * finish and reach doFinally at once, which must already see the callback.
         */
        fun setDoOnFinally(doOnFinally: () -> Unit) {
            this.doOnFinally = doOnFinally

            subject.onNext(true)
            subject.onComplete()
        }
    }

    // Runs queued tasks one at a time, preferring the task of the current page
    inner class TaskScheduler {

        private var currentTask: Task? = null
        /**
         * Insertion order is kept, so the fallback in pickNextTask takes the oldest unrestricted
         * task.
         */
        private val queue = Collections.synchronizedMap(LinkedHashMap<String, Task>())

        /**
         * Example: with A (page 2, restricted) and B (page 1, unrestricted) queued, page 2 picks A
         * and page 0 picks B. With only restricted tasks for other pages it returns null, and they
         * wait until onPageSelected calls runNextTask.
         */
        private fun pickNextTask(): Task? {
            val position = viewPager.currentItem
            return queue.values.asSequence().firstOrNull {
                position == it.index
            } ?: queue.values.filter { !it.isRestrictionActive }.getOrNull(0)
        }

        /**
         * The work is not subscribed until the scheduler opens the subject; subscribing only
         * triggers runNextTask. Because AsyncSubject replays its final value, a subscriber
         * arriving after the gate opened still runs the work.
         */
        fun <T> enqueue(index: Int, observable: Observable<T>, isRestriction: Boolean, taskName: String): Observable<T> {
            val subject = AsyncSubject.create<Boolean>()
            val task = Task(subject, index, isRestriction, "${taskName}_$index")

            AppLogger.warn("#TaskScheduler add task($task), index = $index")
            queue[task.id] = task

            return subject
                    .flatMap { observable }
                    .doOnSubscribe { runNextTask() }
                    .doFinally {
                        // A task whose subscriber went away while it was still waiting leaves the queue.
                        synchronized(this) {
                            // The identity check stops a finished or abandoned task from removing
                            // a newer task queued under the same id.
                            if (queue[task.id] === task) queue.remove(task.id)
                        }
                        // Does nothing for a task that never started; for the running task it
                        // clears currentTask and starts the next one.
                        task.doFinally()
                    }
        }

        /**
         * The unlocked check is a cheap early exit and the same condition is checked again under
         * the lock. currentTask is set before the task leaves the queue, and the elvis return
         * leaves when nothing is eligible.
         */
        fun runNextTask() {
            if (currentTask != null || queue.isEmpty()) return

            synchronized(this) {
                if (currentTask == null) {
                    currentTask = pickNextTask() ?: return

                    queue.remove(currentTask!!.id)
                    AppLogger.warn("#TaskScheduler start task($currentTask), queue.size = ${queue.size}")

                    currentTask!!.setDoOnFinally {
                        AppLogger.warn("#TaskScheduler doOnFinally task($currentTask), queue.size = ${queue.size}")
                        currentTask = null
                        runNextTask()
                    }
                }
            }
        }
    }

    /**
     * Created on first use, whether from scheduleTask or from onPageSelected.
     */
    private val taskScheduler by lazy { TaskScheduler() }

    /**
     * The page index comes from indexOfFragment, so the scheduler favors tasks belonging to the
     * visible page.
     */
    fun <T> scheduleTask(
            observable: Observable<T>,
            fragment: AbsListFragment<*, *, *>,
            isRestriction: Boolean,
            taskName: String
    ): Observable<T> = taskScheduler.enqueue(indexOfFragment(fragment), observable, isRestriction, taskName)

    /**
     * i is the slot to fill and key the tab whose gradient starts fully shown; weight 1 with zero
     * width gives every tab an equal share of the strip.
     */
    protected fun addTab(@AttrRes iconAttr: Int, text: String, i: Int, key: Int, @AttrRes backgroundAttr: Int) {
        val tabView = LayoutInflater.from(activity!!).inflate(tabLayoutRes!!, null)

        val ivIcon = tabView.findViewById<ImageView>(R.id.tabIcon)
        ivIcon.setImageResource(ResourceUtils.resolveAttributeResourceId(iconAttr, activity!!))

        val tvTitle = tabView.findViewById<TextView>(R.id.tabText)
        tvTitle.text = text

        val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        layoutParams.weight = 1f
        tabView.layoutParams = layoutParams
        val viewGradient = tabView.findViewById<View>(R.id.tab_gradient)

        tabViews[i] = tabView

        if (viewGradient != null) {
            viewGradients!![i] = viewGradient
            if (key == i) {
                viewGradient.alpha = 1f
                viewGradient.scaleY = 1f
            } else {
                viewGradient.alpha = 0f
                viewGradient.scaleY = 0f
            }
        }
        tabView.setBackgroundDrawable(
                ResourceUtils.resolveDrawable(backgroundAttr, activity!!))
    }

    /**
     * Only the visible page receives the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        findFragment(viewPager.currentItem)?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The tab strip and pager already exist from initView, so tinting and activation can be
     * applied here. The activity's resume condition holds only while the first page is shown.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val mainActivity = mainActivity!!

        mainActivity.setOnColorFilterListener(this)
        mainActivity.resumeCondition = { viewPager.currentItem == 0 }

        useIndicatorColor = ResourceUtils.resolveBooleanAttr(
                R.attr.useIndicatorColor, mainActivity)
        useTabBackgroundFilter = ResourceUtils.resolveBooleanAttr(
                R.attr.useTabBackgroundFilter, mainActivity)
        if (useIndicatorColor) {
            tabs!!.setIndicatorColor(AbsMainActivity.themeColor)
        }
        applyColorFilter()
        setTabActivated(viewPager!!.currentItem, true)
        setGradientsSelected(viewPager!!.currentItem)

        // The activity's shared shadow is taken over and hidden while the tabs are shown.
        shadowView = mainActivity.actionBarShadow
        mainActivity.actionBarShadow = null
        shadowView?.visibility = View.INVISIBLE

        mainActivity?.setActionBarScrollListener(object: MainActivity.ActionBarScrollListener {
            override fun onContentScrolled(scrollThreshold: Int, actionBarOffset: Int, actionBarHeight: Int, offset: Int, isUserTouch: Boolean) {
                AppLogger.debug("#ActionBarScroll activity -> tabs: id = $scrollThreshold, actionBarOffset = $actionBarOffset, "+
                        "actionBarHeight = $actionBarHeight, offset = $offset, isAnimation = $isUserTouch")
                // Moves the tab strip down by the action bar height that the activity reports.
                ViewUtils.setMargins(tabs, top = actionBarHeight)

                // Calls the visible page's updateClipBounds registered by TabAdapter; nothing
                // happens when that slot is null.
                adapter.getActionBarScroll(viewPager.currentItem)?.invoke(actionBarOffset, actionBarHeight, offset, isUserTouch, true, false, false)
            }

            override fun setScrollCallback(obtainScroll: (Int, Boolean, Int?, Boolean) -> Unit) {
                mainScrollChangeSender = obtainScroll
            }
        })

        mainActivity?.refreshBannerMargin()
    }

    /**
     * Views and arrays are set up first, then the start page is fixed, and only then is the
     * adapter created, so its defaultTab matches the page the pager opens on.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        viewPager = view.findViewById(R.id.pagerTabs)
        // A limit equal to tabCount keeps every page alive, so findFragment can reach each one for
        // refreshes and padding updates.
        viewPager.offscreenPageLimit = tabCount
        tabs = view.findViewById<View>(R.id.tabs) as PagerSlidingTabStrip

        vkState = arguments!!.getParcelable<VkState>("extra.state")
        AppLogger.warn("absHostFragment state = $vkState")

        tabViews = arrayOfNulls(tabCount)
        viewGradients = arrayOfNulls(tabCount)

        tabLayoutRes = ResourceUtils.resolveAttributeResourceId(R.attr.tabLayout, activity!!)
        isTabAnimated = ResourceUtils.resolveBooleanAttr(R.attr.isAnimatedSwitch, context!!)

        var position = getInitialTab(vkState!!.itemId)

        // A tab already chosen on an earlier view wins over the subclass's initial tab.
        if (selectedTab != -1) {
            position = selectedTab
        } else {
            selectedTab = position
        }


        if (ResourceUtils.resolveBooleanAttr(R.attr.needCustomTextColor, mainActivity!!)) {
            tabTextColors = tabViews[0]!!.findViewById<TextView>(R.id.tabText)!!.textColors
        }


        // While the playback panel is expanded the sliding menu mode is left as it is; otherwise
        // full-screen swiping is allowed only on the first page.
        if (!mainActivity!!.playbackPanel.isExpanded) {
            if (position == 0) {
                mainActivity!!.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
            } else {
                mainActivity!!.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
            }
        }
        adapter = TabAdapter(childFragmentManager, position)
        viewPager!!.adapter = adapter
        trackListenerDelegate = TrackListenerDelegate()
        viewPager!!.setCurrentItem(position, false)


        tabs!!.setViewPager(viewPager)
        tabs!!.setOnPageChangeListener(this)

        mainActivity!!.refreshBannerMargin(actionBarHeight)
        // The pending action refreshes the banner margin and each page's pull-to-refresh padding,
        // and returns true.
        mainActivity!!.setPendingAction {
            mainActivity?.refreshBannerMargin(actionBarHeight)
            (0 until tabCount).forEach {
                findFragment(it)?.updatePullToRefreshPadding()
            }
            true
        }
    }

    /**
     * Example: position 1, offset 0.3 shows page 2's gradient at 0.3 and page 1's at 0.7, and
     * animated tabs keep tab 1 active; at 0.6 tab 2 becomes active. An offset of 0 means the pager
     * is at rest, so no next page is touched.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val currentAlpha = 1f - positionOffset
        val nextPosition = if (positionOffset != 0f) position + 1 else null
        if (nextPosition != null && nextPosition < tabCount) {
            syncActionBarScroll(nextPosition)
            setGradientAlpha(nextPosition, positionOffset)
        }
        if (isTabAnimated) {
            setTabActivated(if (positionOffset < 0.5f || nextPosition == null) position else nextPosition)
        }
        syncActionBarScroll(position)
        setGradientAlpha(position, currentAlpha)
    }

    fun isCurrentFragment(fragment: Fragment) = fragment == findFragment(viewPager!!.currentItem)

    /**
     * The order matters: syncing scroll and running a waiting task come first, then the new page
     * is attached to the activity, gets the playback delegate and back handling, and refreshing
     * moves from the old page to the new one.
     */
    override fun onPageSelected(position: Int) {
        syncActionBarScroll(position)
        taskScheduler.runNextTask()
        mainActivity!!.run {
            val sldMenu = slidingMenu

            if (position == 0) {
                sldMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
            } else {
                sldMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
            }
            val fragment = findFragment(position)
            if (fragment == null || fragment.isUnavailable)
                return@run


            fragment.attachToActivity()

            setPlaybackListener(trackListenerDelegate)
            setBackPressHandler(fragment)
            if (currentPosition != -1) {
                val oldFragment = findFragment(currentPosition)!!
                switchRefreshing(oldFragment.javaClass.name + currentPosition, fragment.javaClass.name + position)
            }
            sendTabAnalytics(fragment)
        }
        // Stored even when the fragment is missing or unavailable, so the next switch compares
        // against this page.
        currentPosition = position

        // Tab activation, gradients and text colors are applied 100 ms later.
        viewPager?.postDelayed({
            setTabActivated(position)
            setGradientsSelected(position)

            for (i in 0 until tabCount) {
                updateTabTextColors()
            }
        }, 100)


    }

    /**
     * Reads the page's state from its arguments; without a state only a warning is logged.
     */
    fun sendTabAnalytics(fragment: Fragment?) {
        val state = fragment?.arguments?.getParcelable<AbsState<*>>("extra.state")

        if (state != null) {
            AppLogger.warn("analytics: tab analytics was sent ${state.itemId}")
            App.analyticManager.sendEvent("tab_selected") {
                it.putInt("name", state.itemId)
            }
        } else {
            AppLogger.warn("analytics: tab was not send. Tab selected. State is null")
        }
    }

    /**
     * At rest the visible page is synced once more, and the per-gesture record is reset.
     */
    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            syncActionBarScroll(viewPager.currentItem)
            activatedTabs.clear()
        }
    }

    /**
     * Routes playback callbacks from the activity to whichever page is visible now; once the host
     * is detached currentFragment is null and the callbacks do nothing.
     */
    inner class TrackListenerDelegate : PlaybackListener {
        val currentFragment: PlaybackListener?
            get() = if (isAdded) {
                findFragment(viewPager.currentItem)
            } else {
                null
            }

        override fun showDialog(what: Int, pluginId: String, djSet: Boolean) {
            currentFragment?.showDialog(what, pluginId, djSet)
        }

        override fun onLicenseResolved(licenseState: ResolvedLicense) {
            currentFragment?.onLicenseResolved(licenseState)
        }

        override fun setFlags(canRewind: Boolean?, playPauseEnabled: Boolean?) {
            currentFragment?.setFlags(canRewind, playPauseEnabled)
        }

        /**
         * Unlike the other callbacks, refresh requests go to every page.
         */
        override fun onNeedToRefresh(isInPlaylist: Boolean, fromShuffle: Boolean, resultPosition: Int?, shuffleList: ArrayList<Int>?) {
            for (i in 0 until tabCount) {
                val fragment = findFragment(i)
                fragment?.onNeedToRefresh(isInPlaylist, fromShuffle, resultPosition, shuffleList)
            }
        }

        override fun onItemSelected(position: Int) {
            currentFragment?.onItemSelected(position)
        }

        override fun updatePosition(duration: Int, ms: Int) {
            currentFragment?.updatePosition(duration, ms)
        }

        override fun onDismiss() {
            currentFragment?.onDismiss()
        }

        override fun onEmpty() {
            currentFragment?.onEmpty()
        }

        override fun onError() {
            currentFragment?.onError()
        }

        /**
         * False when there is no current page.
         */
        override fun canPlay(): Boolean {
            return currentFragment?.canPlay() ?: false
        }
    }

    private inner class TabAdapter(fm: FragmentManager, private val defaultTab: Int = 0) : FragmentPagerAdapter(fm), PagerSlidingTabStrip.CustomTabProvider {

        /**
         * One updateClipBounds per page, filled in instantiateItem; a slot is cleared when the
         * page is not a list fragment or cannot be created.
         */
        private val actionBarScrolls = arrayOfNulls<(Int, Int, Int, Boolean, Boolean, Boolean, Boolean)-> Unit>(tabCount)

        override fun getCount(): Int {
            return tabCount
        }

        /**
         * Reporting every page as unchanged means notifyDataSetChanged never recreates the
         * existing pages.
         */
        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_UNCHANGED
        }

        /**
         * Each page gets its own clone of the host state with its tab id. The filter survives only
         * on the default tab when the host was opened from search; every other page has it
         * cleared.
         */
        fun createArguments(id: Int, position: Int): Bundle {
            val arguments = Bundle()
            var userState = vkState!!.clone()
            userState.itemId = id
            userState.resetByItem()
            if (position == defaultTab && this@AbsHostFragment.arguments!!.getBoolean("extra.from_search")) {
                arguments.putBoolean("extra.from_search", true)
            } else {
                userState.filter = null
            }

            arguments.putParcelable("extra.state", userState)
            arguments.putInt("position", position)
            return arguments
        }

        override fun getCustomTabView(position: Int): View {
            return tabViews[position]!!
        }

        /**
         * Runs both for new pages and for ones restored by the fragment manager, so the scroll
         * listener is attached again each time while updateClipBounds is recorded only once.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = super.instantiateItem(container, position)
            if (item is AbsListFragment<*, *, *>) {
                item.setActionBarScrollListener(object: AbsListFragment.ActionBarScrollListener(position) {
                    override fun onScroll(isDown: Boolean, offset: Int?, isUserTouch: Boolean) {
                        AppLogger.debug("#ActionBarScroll tab -> activity: isDown = $isDown, offset = $offset, isUserTouch = $isUserTouch")
                        mainScrollChangeSender(scrollThreshold, isDown, offset, isUserTouch)
                    }
                })
                if (actionBarScrolls[position] == null) {
                    actionBarScrolls[position] = item::updateClipBounds
                }
                item.subscribeTouchScrollListener()
            } else {
                actionBarScrolls[position] = null
            }
            return item
        }

        /**
         * Throws NullPointerException when the subclass returns no fragment or no tab id for the
         * position, clearing the scroll slot first.
         */
        override fun getItem(position: Int): Fragment {
            val fragment = createFragment(position) ?: run {
                actionBarScrolls[position] = null
                throw NullPointerException()
            }
            val id = getTabId(position, vkState!!.itemId)

            if (id != null) {
                fragment.arguments = createArguments(id, position)

                // Only the page matching currentPosition sends the tab_selected event when it is
                // created.
                if (currentPosition == position) {
                    AppLogger.warn("analytics: tab analytics was sent $id")
                    App.analyticManager.sendEvent("tab_selected") {
                        it.putInt("name", id)
                    }
                }
                return fragment
            }
            actionBarScrolls[position] = null
            throw NullPointerException()
        }

        fun getActionBarScroll(index: Int) = actionBarScrolls[index]

    }

    /**
     * Maps the host's item id to the index of the page to open first.
     */
    abstract fun getInitialTab(itemId: Int): Int

    abstract fun createFragment(position: Int): AbsListFragment<*, *, *>?

    abstract fun getTabId(position: Int, itemId: Int): Int?

    override fun onDestroyView() {
        // The activity's listener, resume condition, shadow, menu mode, banner margin and pending
        // action are restored only when it is still alive.
        super.onDestroyView()
        val mainActivity = mainActivity
        if (mainActivity != null && !mainActivity.isDestroyedOrFinishing) {
            mainActivity.removeColorFilterListener(this)
            mainActivity.resumeCondition = null

            shadowView?.visibility = View.VISIBLE
            mainActivity.actionBarShadow = shadowView
            mainActivity.slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
            mainActivity.refreshBannerMargin(0)
            mainActivity.setPendingAction(null)
        }
    }

}
