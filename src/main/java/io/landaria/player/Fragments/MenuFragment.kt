/*
 * Builds and drives the app's sliding side menu, with one page per plugin menu controller in a
 * ViewPager, plus fixed settings, equalizer and store entries and an optional trial banner.
 * initView inflates each controller's menu, builds the pager adapter, sets up the tabs and picks
 * the selected item; after that, selectMenuItem, selectTab and setCurrentPage keep highlights, the
 * expanded tab and the visible page in step. Clicks either open sections in MainActivity through
 * openItem or launch other activities. Theme colour changes arrive through onColorFilterChanged,
 * and store highlight state is kept in App.preferences.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.Monetization
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.printDebug
import io.landaria.player.Views.Compound.CompoundMenuItem
import io.landaria.player.plugin.AbsMenuController
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.vk.data.VkAccount

class MenuFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, ViewPager.OnPageChangeListener {
    /**
     * Page state used by setCurrentPage, onLayerDimClick and selectTab; the code checks the values
     * 0 to 3. Page 2 shows the dim layer, and page 0 makes selectTab do nothing.
     */
    var currentPage = 0
        private set
    /**
     * Last padding passed to the controllers, so applyPadding can skip repeated work; null means
     * none has been applied yet.
     */
    private var lastPadding: Int? = null
    private val handler = Handler()
    /**
     * Three states: null until applyMenuHidden first runs, so the first call always applies,
     * whichever value it gets.
     */
    private var menuItemsHidden: Boolean? = null
    /**
     * False until the first updateStoreIndicator call in this instance, which decides whether
     * monetization data is fetched.
     */
    private var indicatorShown = false
    /**
     * Store highlight id from the last monetization response that differed from the stored one;
     * markStoreIndicatorClicked saves it.
     */
    private var storeIndicatorId: Int? = null
    private var additionalMenuAdded = false
    /**
     * Layout id of the selected menu item; it is saved to the instance state under "item" and
     * restored in initView.
     */
    var selectedItemId = 0
        private set
    private lateinit var menuPagerAdapter: MenuPagerAdapter
    var backgroundTinted = false
        private set
    var selectedOnlyTinted = false
        private set
    var itemsColored = false
        private set
    lateinit var topPanel: LinearLayout
    private lateinit var viewAboveStatus: FrameLayout
    private lateinit var sidebar: RelativeLayout
    private lateinit var viewPager: ViewPager
    private lateinit var layerDim: View
    private lateinit var itemShop: View
    private lateinit var itemShopDot: View
    private lateinit var mTabPanelBackground: View
    private var menuContainer: LinearLayout? = null

    private var firstTintView: View? = null
    private var secondTintView: View? = null
    private var lightness = 0f
    private var tabsReady = false
    /**
     * Set to -1 so that the first selectTab call is never skipped by the lastTab equality check.
     */
    private var lastTab = -1
    private var statsView: View? = null
    private var linearTrialView: View? = null
    private lateinit var additionalMenuItems: ViewGroup
    /**
     * Filled by the plugin controller in initView; most methods return early or loop over nothing
     * while it is still empty.
     */
    var menuComponents: List<AbsMenuController> = ArrayList()
        private set
    private lateinit var compoundSettings: CompoundMenuItem
    private lateinit var compoundEqualizer: CompoundMenuItem
    private lateinit var compoundStore: CompoundMenuItem

    override val layoutId: Int
        get() = R.layout.fragment_slidingmenu

    /**
     * Builds the bottom block that holds the trial banner container, settings, store and
     * equalizer, in that order. menuContainer goes first so that addLinearTrial can later put the
     * banner above the fixed items.
     */
    private fun initAdditionalMenu(root: View) {
        menuContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            gravity = Gravity.BOTTOM
        }
        additionalMenuItems = root.findViewById(R.id.additionalMenuItems)
        additionalMenuItems.clipChildren = false
        additionalMenuItems.clipToPadding = false
        val lp = (additionalMenuItems.layoutParams as RelativeLayout.LayoutParams)
        lp.bottomMargin = ResourceUtils.dpToPxInt(18)
        additionalMenuItems.layoutParams = lp
        // Settings and equalizer layouts come from theme attributes, so each theme can use a
        // different item layout.
        compoundSettings = LayoutInflater.from(context)
            .inflate(ResourceUtils.resolveAttributeResourceId(R.attr.menu_item_card, context!!), additionalMenuItems, false) as CompoundMenuItem
        compoundEqualizer = LayoutInflater.from(context)
            .inflate(ResourceUtils.resolveAttributeResourceId(R.attr.menu_item_equalizer, context!!), additionalMenuItems, false) as CompoundMenuItem
        val storeParent = LayoutInflater.from(context).inflate(R.layout.layout_menu_shop_item, additionalMenuItems, false)
        // The store item sits inside a wrapper that also holds the notification dot that
        // setShopActivated toggles.
        compoundStore = storeParent.findViewById<View>(R.id.shop_item) as CompoundMenuItem
        itemShopDot = storeParent.findViewById(R.id.itemShopDot)
        compoundSettings.setOnClickListener { onClick(compoundSettings, R.id.settings) }
        compoundEqualizer.setOnClickListener { onClick(compoundEqualizer, R.id.equalizer) }
        compoundStore.setOnClickListener { onClick(compoundStore, R.id.store) }
        additionalMenuItems.addView(menuContainer)
        additionalMenuItems.addView(compoundSettings)
        additionalMenuItems.addView(storeParent)
        additionalMenuItems.addView(compoundEqualizer)
    }

    /**
     * Adds a bar the height of the status bar at the top of topPanel; onColorFilterChanged may
     * later recolour it.
     */
    private fun addStatusOverlay() {
        viewAboveStatus = FrameLayout(activity!!)
        viewAboveStatus.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, absActivity!!.statusBarHeight)

        val overlay = ResourceUtils.resolveAttributeResourceId(R.attr.statusbar_overlay, context!!)
        viewAboveStatus.setBackgroundResource(overlay)

        topPanel.addView(viewAboveStatus, 0)
    }

    private fun findItemById(id: Int): AbsMenuController? {
        return menuComponents.firstOrNull { it.getItemById(id) != null }
    }

    /**
     * When the clicked flag is false, the store stays highlighted. When it is true, the first
     * resume in this instance fetches monetization data to see whether a new highlight id has
     * arrived, and later resumes clear the highlight. For example, the first resume after a click
     * calls loadStoreIndicator, and the second calls setShopMode(false).
     */
    private fun updateStoreIndicator() {
        val shown = App.preferences.getBoolean("slidingmenu_store_indicator_clicked", false)
        if (!shown) {
            setShopMode(true)
        } else {
            if (!indicatorShown) {
                loadStoreIndicator()
            } else {
                setShopMode(false)
            }
        }

        indicatorShown = true
    }

    @SuppressLint("CheckResult")
    private fun loadStoreIndicator(putId: Boolean = false) {
        Monetization.instance.loadMonetization().getObservable().bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe({ monetizationData ->
            if (putId) {
                App.preferences.edit().putInt("slidingmenu_store_indicator_id", monetizationData.highlightStore).apply()
            } else {
                if (App.preferences.getInt("slidingmenu_store_indicator_id", 0) != monetizationData.highlightStore) {
                    storeIndicatorId = monetizationData.highlightStore
                    App.preferences.edit().putBoolean("slidingmenu_store_indicator_clicked", false)
                        .apply()
                    setShopMode(true)
                }
            }
        }
        ) { it.printDebug() }
    }

    /**
     * Clears the highlight and records which highlight id was acknowledged. When no differing id
     * was seen in this instance, it fetches the current id and stores that instead.
     */
    fun markStoreIndicatorClicked() {
        App.preferences.edit().putBoolean("slidingmenu_store_indicator_clicked", true).apply()
        setShopMode(false)
        if (storeIndicatorId != null) {
            App.preferences.edit().putInt("slidingmenu_store_indicator_id", storeIndicatorId!!).apply()
        } else {
            loadStoreIndicator(true)
        }
    }

    // Re-selects the current menu item after the settings or equalizer screen has been opened
    private fun scheduleMenuRefresh() {
        // onClick has already highlighted settings or equalizer without changing selectedItemId.
        // After 1200 ms this posts a reselection that moves the highlight back to the real
        // section. It also disables sliding on devices that are not large tablets. onDestroy
        // removes pending posts.
        handler.postDelayed(
            Runnable {
                if (isUnavailable) {
                    return@Runnable
                }
                if (!ResourceUtils.isLargeTablet()) {
                    absActivity!!.setSlidingEnabled(false)
                }
                selectMenuItem(selectedItemId)
            },
            1200
        )
    }

    /**
     * Only settings and equalizer get colour and selection handling from applySelection; the store
     * item is never marked selected here. Fixed items fall back to the tab saved in preferences,
     * and any other id expands the tab of the first controller that owns it.
     */
    private fun selectMenuItem(itemId: Int) {
        if (menuComponents.isEmpty()) return
        val applySelection = { menuItem: CompoundMenuItem, id: Int ->
            if (itemsColored) {
                if (itemId == id) {
                    applyItemColors(menuItem)
                } else {
                    menuItem.setTitleItemColor(null)
                    menuItem.setImageItemColor(null)
                }
            }

            if (backgroundTinted && selectedOnlyTinted) {
                // With selected-only tinting, only the selected item's background keeps the shared
                // filter, and the others have it removed.
                menuItem.background.colorFilter = if (itemId == id) AbsMainActivity.colorFilter else null
            }

            menuItem.isSelected = itemId == id
        }
        for (c in menuComponents) {
            if (c.rootView != null) {
                c.selectItem(itemId)
            }
        }
        applySelection(compoundEqualizer, R.id.equalizer)
        applySelection(compoundSettings, R.id.settings)
        if (itemId == R.id.settings || itemId == R.id.equalizer || itemId == R.id.store) {
            selectTab(App.preferences.getInt("slidingmenu_last_tab_id", 0))
        } else {
            for (index in menuComponents.indices) {
                if (menuComponents[index].getItemById(itemId) != null) {
                    selectTab(index)
                    return
                }
            }
        }

    }

    /**
     * True only when the state's plugin has a controller whose layoutResId equals the selected
     * item id.
     */
    fun isStateSelected(state: AbsState<*>): Boolean {
        val plugin = menuComponents.firstOrNull { it.pluginName == state.pluginId }
        return plugin != null && plugin.layoutResId == selectedItemId
    }

    fun isLocalPluginSelected(): Boolean {
        return findItemById(selectedItemId)?.pluginName == LocalPlugin.packageName
    }

    /**
     * Moves the selection to the state's menu id. It skips the move when that id is the plugin's
     * own layout id, unless a queue shuffle is requested or the state's queue was modified.
     */
    fun selectMenuItemByState(state: AbsState<*>, queueShuffle: Boolean) {
        AppLogger.debug("#QueueShuffle selectMenuItemByState: $state")
        val plugin = menuComponents.firstOrNull { it.pluginName == state.pluginId }
        val actionId = plugin?.getStateMenuId(state)
        if (plugin != null && actionId != null) {
            if (actionId == plugin.layoutResId && !queueShuffle && !state.isQueueModified) {
                return
            }
            selectedItemId = actionId
            selectMenuItem(actionId)
        }
    }

    /**
     * Uses the plugin id saved by AbsState and falls back to the first controller, then returns
     * that controller's first menu item. It therefore needs at least one controller with at least
     * one item.
     */
    private fun findSelectedItemId(): Int {
        val currentName = AbsState.loadPluginId()
        val plugin = menuComponents.firstOrNull { it.pluginName == currentName }
            ?: menuComponents[0]
        return plugin.menuItems[0].id
    }

    /**
     * tabsReady is set before the forced setCurrentPage call, so the page's tab panel, dim layer
     * and tab selection are applied even when the page number has not changed.
     */
    private fun setupTabs(root: ViewGroup) {
        for (component in menuComponents) {
            component.setRootView(root)
        }

        mTabPanelBackground = root.findViewById(R.id.tabPanelBackground)

        tabsReady = true
        setCurrentPage(currentPage, true)
    }

    /**
     * No action while the license is unresolved (null). Locked shows the trial extras, and any
     * other resolved value removes them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (App.instance.license != null) {
            if (App.instance.license == ResolvedLicense.Locked) {
                showAdditionalMenu()
            } else {
                hideAdditionalMenu()
            }
        }
    }

    /**
     * The order matters here. The additional menu must exist before colours and heights are
     * applied, and the controllers must inflate their menus before MenuPagerAdapter reads each
     * scrollView. Tabs are set up before the first selection.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        val activity = activity ?: return

        initAdditionalMenu(view)
        itemsColored = ResourceUtils.resolveBooleanAttr(R.attr.items_colored, context!!)
        backgroundTinted = ResourceUtils.resolveBooleanAttr(R.attr.background_tinted, context!!)
        selectedOnlyTinted = ResourceUtils.resolveBooleanAttr(R.attr.selected_only_tint, context!!)
        lightness = ResourceUtils.resolveFraction(R.attr.lightness, context!!)
        if (ResourceUtils.resolveBooleanAttr(R.attr.tint_first_view, context!!)) {
            firstTintView = view.findViewById(R.id.first_tint_view)
        }

        if (ResourceUtils.resolveBooleanAttr(R.attr.tint_second_view, context!!)) {
            secondTintView = view.findViewById(R.id.second_tint_view)
        }
        layerDim = view.findViewById(R.id.layerDim)
        layerDim.setOnClickListener {
            onLayerDimClick()
        }

        sidebar = view.findViewById(R.id.sidebar)
        topPanel = view.findViewById(R.id.topPanel)
        itemShop = view.findViewById(R.id.itemShop)

        itemShop.setOnClickListener {
            startActivity(Intent(App.instance, StoreActivity::class.java))
            markStoreIndicatorClicked()
        }

        // When the theme shows stats, the stats view takes the top slot. Otherwise a status bar
        // overlay is added only under a translucent status bar.
        if (ResourceUtils.resolveBooleanAttr(R.attr.slidingmenu_stats, activity)) {
            addTopStats()
        } else {
            if (absActivity!!.isTranslucentStatusBar)
                addStatusOverlay()
        }

        menuComponents = App.pluginController.createMenuItems(this)
        viewPager = view.findViewById(R.id.viewPager)
        viewPager.setOnPageChangeListener(this)
        val statusBarSmall = absActivity!!.statusBarManager
        if (statusBarSmall != null) {
            // listOfNotNull drops any content that NavBarHelper declines to create, and both items
            // are registered with the status bar manager.
            val contents = listOfNotNull(
                NavBarHelper.createContent(sidebar, false, false, true, false),
                NavBarHelper.createContent(view.findViewById(R.id.above_tabs), true, false, false, false)
            )
            statusBarSmall.addContents(contents, 1)
        }

        val inflater = LayoutInflater.from(activity)
        for (c in menuComponents) {
            val menuView = inflater.inflate(c.getTitleResId(), viewPager, false)
            c.inflateMenu(menuView, activity)
            c.setOnItemClickListener(this::onClick)
        }

        menuPagerAdapter = MenuPagerAdapter(menuComponents)
        viewPager.adapter = menuPagerAdapter

        setupTabs(sidebar)
        adjustLayoutHeights()
        absActivity!!.setOnColorFilterListener(this)
        onColorFilterChanged(AbsMainActivity.colorFilter)
        // Priority: the saved instance state, then fixed items for the settings and equalizer
        // screens, then the plugin remembered by AbsState.
        selectedItemId = when {
            savedInstanceState != null -> savedInstanceState.getInt("item", 0)
            absActivity is PrefActivity -> R.id.settings
            absActivity is EqualizerActivity -> R.id.equalizer
            else -> findSelectedItemId()
        }

        selectMenuItem(selectedItemId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first controller that reports handling the result consumes it, so the base class
        // sees only unclaimed results.
        for (c in menuComponents) {
            if (c.onActivityResult(requestCode, resultCode, data)) {
                return
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("item", selectedItemId)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
        selectTab(position)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending scheduleMenuRefresh runnable, so none runs after
        // destruction.
        handler.removeCallbacksAndMessages(null)
        absActivity?.removeColorFilterListener(this)
        for (c in menuComponents) {
            c.onDestroyView()
        }
    }

    fun findItemByPlugin(pluginName: String): AbsMenuController? {
        return menuComponents.firstOrNull { it.pluginName == pluginName }
    }

    /**
     * This does nothing on page 0 or when the tab is already current. Otherwise it saves the tab
     * for the fixed items to return to, expands only that controller, retints, and shows that
     * pager page.
     */
    fun selectTab(mPosition: Int) {
        if (currentPage == 0 || lastTab == mPosition) return
        App.preferences.edit().putInt("slidingmenu_last_tab_id", mPosition).apply()
        for (i in menuComponents.indices) {
            menuComponents[i].setExpanded(i == mPosition)
        }
        tintItems(AbsMainActivity.themeColor)
        viewPager.currentItem = mPosition
        lastTab = mPosition
    }

    /**
     * Unknown plugin ids are ignored; a known one selects its first menu item without opening a
     * section.
     */
    fun selectPlugin(pluginId: String) {
        val plugin = menuComponents.firstOrNull { it.pluginName == pluginId }
        if (plugin != null) {
            selectedItemId = plugin.menuItems[0].id
            selectMenuItem(selectedItemId)
        }
    }

    /**
     * Store clicks always open the store. In MainActivity, settings and equalizer start their
     * screens and schedule a highlight reset, and every other id opens a section in place. In
     * other activities, plugin items are sent back to MainActivity, and picking the screen already
     * shown only re-enables sliding.
     */
    fun onClick(v: View, id: Int) {
        if (id == R.id.store) {
            startActivity(Intent(App.instance, StoreActivity::class.java))
            markStoreIndicatorClicked()
            App.analyticManager.sendEvent("store")
            return
        }

        val absActivity: AbsMainActivity = absActivity!!
        val isMainActivity = absActivity is MainActivity
        // Outside MainActivity every click is highlighted at once, but inside it only settings and
        // equalizer are, because openItem handles highlighting for sections.
        if (!isMainActivity || id == R.id.equalizer || id == R.id.settings) {
            if (selectedItemId != id) {
                selectMenuItem(id)
            }
        }

        if (isMainActivity) {
            if (id == R.id.settings) {
                absActivity.startActivityAnimated(PrefActivity::class.java)
                scheduleMenuRefresh()
                App.analyticManager.sendEvent("settings")
                return
            }

            if (id == R.id.equalizer) {
                absActivity.startActivityAnimated(EqualizerActivity::class.java)
                scheduleMenuRefresh()
                App.analyticManager.sendEvent("equalizer")
                return
            }

            openItem(id, false)
            return
        }

        if (id != R.id.settings) {
            if (id != R.id.equalizer) {
                //возвращаем все на главную активти
                val intent = Intent(absActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("itemId", id)
                intent.action = "io.landaria.player.action.menu_item"
                absActivity.startActivity(intent)
                absActivity.overridePendingTransition(R.anim.exit_fade, R.anim.enter_fade)
            } else {
                if (selectedItemId != R.id.equalizer) {
                    absActivity.startActivityAnimated(EqualizerActivity::class.java)
                    scheduleMenuRefresh()
                } else absActivity.setSlidingEnabled(true)
                App.analyticManager.sendEvent("equalizer")
            }
        } else {
            if (selectedItemId != R.id.settings) {
                absActivity.startActivityAnimated(PrefActivity::class.java)
                scheduleMenuRefresh()
            } else absActivity.setSlidingEnabled(true)
            App.analyticManager.sendEvent("settings")
        }
    }

    /**
     * Keeps the shop item's activated state and every notification dot, including one per
     * controller, in step.
     */
    private fun setShopActivated(activated: Boolean) {
        itemShop.isActivated = activated
        val notificationVisibility = if (activated) View.VISIBLE else View.GONE
        itemShopDot.visibility = notificationVisibility
        for (c in menuComponents) {
            c.itemShopDot.visibility = notificationVisibility
        }
    }

    /**
     * Also updates the navigation icon so the highlight is visible while the menu is closed.
     */
    private fun setShopMode(active: Boolean) {
        setShopActivated(active)
        absActivity!!.changeBarNavigationIcon(activated = active)
    }

    /**
     * The play counters shown at the top are refreshed each time the drawer opens.
     */
    fun onMenuOpened() = updateStats()

    /**
     * Does nothing unless the theme added the stats header. Example: 1234567 is reversed to
     * "7654321", gets a space after every third digit ("765 432 1"), and is reversed back to "1
     * 234 567". For 123456 the trailing space becomes a leading one ("654 321 " becomes " 123
     * 456"), which trim removes.
     */
    fun updateStats() {
        val stats = statsView ?: return

        val trackCount = stats.findViewById<TextView>(R.id.track_count)
        val duration = stats.findViewById<TextView>(R.id.duration)

        val count = App.preferences.getLong("songs_played", 0)
        val time = App.preferences.getLong("songs_seconds_played", 0)
        val trackPlayed = count.toString()
        val trackCounter = StringBuilder()
        // Groups the digits by three with spaces, counting from the right
        for (i in trackPlayed.indices) {
            trackCounter.append(trackPlayed[trackPlayed.length - i - 1])
            if ((i + 1) % 3 == 0) {
                trackCounter.append(" ")
            }
        }
        trackCounter.reverse()
        val trackParts = trackCounter.toString()

        trackCount.text = trackParts.trim { it <= ' ' }

        duration.text = DeviceUtils.formatTime(time, false)
    }

    /**
     * On API 21 and above, PlaybackFragment.applyTopPadding adjusts the top of the header before
     * it is inserted first in topPanel.
     */
    private fun addTopStats() {
        val inflater = LayoutInflater.from(activity)
        statsView = inflater.inflate(R.layout.widget_stats, topPanel, false)
        if (Build.VERSION.SDK_INT >= 21) {
            PlaybackFragment.applyTopPadding(statsView!!)
        }
        updateStats()
        topPanel.addView(statsView, 0)
    }

    /**
     * Inflated with additionalMenuItems as parent, so configureLinearTrial gets layout params it
     * can resize, then added to menuContainer above the fixed items.
     */
    private fun addLinearTrial(context: Context) {
        val inflater = LayoutInflater.from(context)
        linearTrialView = inflater.inflate(R.layout.item_trial_linear, additionalMenuItems, false)
        configureLinearTrial(linearTrialView!!)
        menuContainer?.addView(linearTrialView)
    }

    private fun removeLinearTrial() {
        menuContainer?.removeView(linearTrialView)
        linearTrialView = null
    }

    /**
     * Sets the banner to action bar height with a selectable background; a tap opens BuyActivity
     * with source "menu".
     */
    fun configureLinearTrial(linearTrial: View) {
        val lp = linearTrial.layoutParams
        lp.height = ResourceUtils.resolveDimenPixelSize(androidx.appcompat.R.attr.actionBarSize, context!!)
        linearTrial.setBackgroundResource(ResourceUtils.resolveAttributeResourceId(R.attr.selectable_background, context!!))
        linearTrial.setOnClickListener {
            setOnClickLinearTrial(null, "menu", BuyActivity::class.java)
        }
    }

    /**
     * Idempotent through additionalMenuAdded. It also waits until every controller has a root
     * view, so the extra views are never attached to only some of the tabs.
     */
    fun showAdditionalMenu() {
        if (additionalMenuAdded) {
            return
        }

        if (isUnavailable) {
            return
        }

        if (menuComponents.isEmpty() || menuComponents.any { it.rootView == null }) return

        for (c in menuComponents) {
            c.addExtraView(context!!)
        }
        addLinearTrial(context!!)
        additionalMenuAdded = true
        adjustLayoutHeights()
    }

    /**
     * Only page 2 shows the dim layer. Tapping it clears the first-launch flag, returns to page 1
     * and reports the tap as handled.
     */
    fun onLayerDimClick(): Boolean {
        if (currentPage == 2) {
            App.preferences.edit().putBoolean("slidingmenu_first_launch_after_setup_vk", false).apply()
            setCurrentPage(1)
            return true
        }
        return false
    }

    /**
     * Skips controllers without a root view, then re-measures, because removing the extras changes
     * content height.
     */
    fun hideAdditionalMenu() {
        if (!additionalMenuAdded || isUnavailable) {
            return
        }
        for (component in menuComponents) {
            if (component.rootView != null) {
                component.removeExtraView()
            }

        }
        removeLinearTrial()
        additionalMenuAdded = false
        adjustLayoutHeights()
    }

    /**
     * Hides the items and sets the preliminary padding first, then measures in a post, after
     * layout has given views their heights. fits compares the pager height with the tallest
     * controller root. Example: a pager of 800 px and roots of 600 px and 900 px do not fit, so
     * the items stay hidden.
     */
    fun adjustLayoutHeights() {
        if (menuComponents.isEmpty()) {
            return
        }

        applyMenuHidden(true)
        applyPadding(false)
        viewPager.post(Runnable {
            var maxContentHeight = 0
            for (plugin in menuComponents) {
                val menuContentHeight = plugin.rootView?.height ?: 0
                maxContentHeight = Math.max(maxContentHeight, menuContentHeight)
            }

            val viewPagerHeight = viewPager.height
            val fits = viewPagerHeight >= maxContentHeight
            val hasAccount = App.preferences.getBoolean("menuitems_check", false)

            applyPadding(hasAccount, fits)
            applyMenuHidden(!fits || hasAccount)
        })
    }

    /**
     * && binds tighter than ||, so the padding is 0 when noPadAmount is set, or when the account
     * flag is set and fitting is not confirmed. Otherwise it is tabPadding with extras or half of
     * it without. With fits left null, as in the first call from adjustLayoutHeights, an account
     * always gives 0.
     */
    private fun applyPadding(
        hasAccount: Boolean = App.preferences.getBoolean("menuitems_check", false),
        fits: Boolean? = null,
        noPadAmount: Boolean = false
    ) {
        val pad = if (hasAccount && fits != true || noPadAmount) 0 else if (additionalMenuAdded) tabPadding else tabPadding / 2

        if (lastPadding != null && lastPadding == pad) return

        for (plugin in menuComponents) {
            if (plugin.rootView != null) {
                plugin.setSpacePadding(pad)
            }
        }

        menuContainer?.setPadding(0, pad, 0, pad)
        lastPadding = pad
    }

    private fun applyMenuHidden(hidden: Boolean) {
        // Applies only on change, except on the first call, which the null state forces.
        if (menuItemsHidden == null || menuItemsHidden != hidden) {
            for (component in menuComponents) {
                component.setMenuVisible(!hidden)
            }

            additionalMenuItems.visibility = if (hidden) View.GONE else View.VISIBLE
            menuItemsHidden = hidden
        }
    }

    /**
     * Outer views get the new filter, while controllers and tintItems use the activity's static
     * theme colour and filter. Fixed items use their current isSelected state, so selectMenuItem
     * must have run for them to show the right look.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        val applyFilter = { item: CompoundMenuItem ->
            if (itemsColored) {
                if (item.isSelected) {
                    applyItemColors(item)
                } else {
                    item.setTitleItemColor(null)
                    item.setImageItemColor(null)
                }
            }

            if (backgroundTinted && (item.isSelected || !selectedOnlyTinted)) {
                item.background.colorFilter = colorFilter
            }
        }

        firstTintView?.background?.colorFilter = colorFilter
        secondTintView?.background?.colorFilter = colorFilter

        for (component in menuComponents) {
            if (component.rootView != null) {
                component.applyColorFilter(AbsMainActivity.themeColor, AbsMainActivity.colorFilter)
            }
        }

        tintItems(AbsMainActivity.themeColor)
        if (absActivity!!.isStatusBarOverlay) {
            // The status overlay takes the theme colour multiplied by 0.55, a darker shade.
            viewAboveStatus.setBackgroundColor(ColorUtils.multiplyColor(AbsMainActivity.themeColor, 0.55f))
        }

        applyFilter(compoundEqualizer)
        applyFilter(compoundSettings)
        applyFilter(compoundStore)

    }

    /**
     * Scales the theme colour by the theme's lightness fraction and gives controllers both the
     * colour and a multiply filter built from it.
     */
    private fun tintItems(color: Int) {
        val tint = ColorUtils.multiplyColor(color, lightness)
        val multiply = ColorUtils.createMultiplyFilter(tint)

        for (component in menuComponents) {
            component.setItemColorFilter(tint, multiply)
        }
    }

    /**
     * A lightness of 0 means the raw theme colour and the shared filter are used. Any other value
     * scales the colour first; for example, 0.5 gives a darker shade and a multiply filter built
     * from it. Null items are accepted and ignored.
     */
    fun applyItemColors(item: CompoundMenuItem?) {
        val titleColor: Int
        val filter: ColorFilter?
        if (lightness != 0f) {
            titleColor = ColorUtils.multiplyColor(AbsMainActivity.themeColor, lightness)
            filter = ColorUtils.createMultiplyFilter(titleColor)
        } else {
            titleColor = AbsMainActivity.themeColor
            filter = AbsMainActivity.colorFilter
        }
        item?.setImageItemColor(filter)
        item?.setTitleItemColor(titleColor)
    }

    /**
     * The id is stored and highlighted even when no controller owns it; a section opens only for
     * an id that a controller owns. Ad and analytics calls follow the fragment swap, which uses
     * either the animated or the plain show path.
     */
    fun openItem(id: Int, animated: Boolean) {
        selectedItemId = id
        selectMenuItem(id)
        val component = findItemById(id)
        if (component != null) {
            val fragmentPair = component.getSection(id)
            mainActivity!!.adController?.showInterstitialWithDelay(0)
            if (animated)
                mainActivity!!.addFragmentWithAnimation(fragmentPair.fragment)
            else
                mainActivity!!.showFragment(fragmentPair.fragment, false, true, true)

            App.analyticManager.sendEvent(fragmentPair.itemName)
            // A marketing dialog may wait for a menu selection.
            mainActivity!!.marketingDialogManager?.showPendingDialog()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Registers the activity listener again, as initView did.
        absActivity!!.setOnColorFilterListener(this)
    }

    override fun onResume() {
        super.onResume()
        updateStoreIndicator()
    }

    /**
     * Repeated calls for the same page are ignored unless forced. notifyDataSetChanged makes the
     * adapter recount pages and drop those past the new count. Tab effects run only after
     * setupTabs. Going from page 1 or 2 to 3 expands tab 1 and re-measures.
     */
    fun setCurrentPage(page: Int, force: Boolean = false) {
        if (page == currentPage && !force) return

        val lastPage = currentPage
        currentPage = page
        menuPagerAdapter.notifyDataSetChanged()

        if (tabsReady) {
            mTabPanelBackground.isActivated = page != 0

            layerDim.visibility = if (page == 2) View.VISIBLE else View.GONE

            when {
                page == 1 || page == 2 -> selectTab(0)
                page == 3 && (lastPage == 1 || lastPage == 2) -> {
                    selectTab(1)
                    adjustLayoutHeights()
                }
                else -> {
                    tintItems(AbsMainActivity.themeColor)
                }
            }

            for (c in menuComponents) {
                c.onItemClicked(page)
            }
        }
    }

    /**
     * Launching an activity takes precedence over opening a URL; the URL is opened with fixed utm
     * parameters. Opening the store also acknowledges the highlight, and a banner event is sent
     * only when a banner name is given.
     */
    fun setOnClickLinearTrial(bannerName: String? = null, source: String, purchaseSection: Class<out BaseActivity>?, purchaseUrl: String? = null) {
        val activity = requireActivity()

        if (purchaseSection != null) {
            activity.startActivity(Intent(activity, purchaseSection).putExtra("source", source))
        } else if (purchaseUrl != null) {
            StoreIntents.openUrl(activity, purchaseUrl, true, mapOf("utm_source" to "landaria", "utm_medium" to "banner_list"))
        }

        if (purchaseSection == StoreActivity::class.java) {
            markStoreIndicatorClicked()
        }

        bannerName?.let {
            App.analyticManager.sendEvent(AnalyticsEvents.Event.bannerTap.eventName()) { it.putString("banner_name", bannerName) }
        }
    }

    companion object {
        /**
         * Fixed at 15 dp converted to pixels once, when the companion is initialised.
         */
        private val tabPadding = ResourceUtils.dpToPxInt(15)
    }

    /**
     * Serves the controllers' scroll views directly as pages, so the page objects are the views
     * themselves.
     */
    private class MenuPagerAdapter(items: List<AbsMenuController>) : PagerAdapter() {

        private val pages: List<ViewGroup> = items.map { it.scrollView!! }

        override fun getCount(): Int {
            // A second page exists only with more than one controller and an authorised VkAccount;
            // otherwise only the first page is shown.
            return if (pages.size > 1 && VkAccount.load().isAuthorized)
                2
            else
                1
        }

        /**
         * Pages at or beyond the current count return POSITION_NONE, so notifyDataSetChanged
         * removes them when the count drops from 2 to 1.
         */
        override fun getItemPosition(`object`: Any): Int {
            val index = pages.indexOf(`object`)
            val pageCount = count
            return if (index < 0 || pageCount <= index)
                POSITION_NONE
            else
                index
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = pages[position]
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
