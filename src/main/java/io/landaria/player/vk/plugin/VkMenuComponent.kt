/*
 * Drives the VK part of the menu. It adds the VK menu items, maps VK navigation states back to
 * those items, and builds the fragment for each item. It also switches the profile tab between
 * modes: 1 and 2 start a login on click, 2 also shows the placeholder, and 3 shows the avatar.
 * setRootView must run before anything touches the tab, because it inflates the stub and assigns
 * the lateinit views. Log-in and log-out events arriving on EventBus switch the mode and may start
 * a cache import.
 */
package io.landaria.player.vk.plugin

import android.content.Intent
import android.graphics.ColorFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView

import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.marketing.dialogs.DialogUtils
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.local.runOnce
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.plugin.AbsMenuController
import io.landaria.player.plugin.AbsPlugin
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.plugin.PluginFragmentItem
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.fragments.ProfilesVkFragment
import io.landaria.player.vk.fragments.ProfilesVkFragment2
import io.landaria.player.vk.fragments.TracksVkFragment
import io.landaria.player.vk.fragments.VkNewsTabsFragment
import io.landaria.player.vk.fragments.VkSearchResultFragment
import io.landaria.player.vk.fragments.VkTabsFragment
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.helpers.VkDownloadPaths
import io.landaria.player.vk.helpers.VkTagsCacheScanner

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VkMenuComponent(menuFragment: MenuFragment, absPlugin: AbsPlugin<*>) : AbsMenuController(menuFragment, absPlugin) {

    /**
     * Set only in setRootView. setExpanded, onItemClicked and setItemColorFilter (past page 0)
     * throw if they are called earlier.
     */
    private lateinit var tabVk: ViewGroup
    private lateinit var tabVkPlaceholder: View
    private var avatarView: SimpleDraweeView? = null
    /**
     * Left null when the theme drawable attribute resolves to nothing, so no color filter reaches
     * the icon.
     */
    private var iconView: ImageView? = null
    private var badgeView: ImageView? = null
    private var indicatorView: ImageView? = null

    /**
     * Read from theme boolean attributes in setRootView. They decide whether setItemColorFilter
     * touches the badge and the counter indicator.
     */
    private var showBadge = false
    private var showCounter = false

    override val layoutResId: Int
        get() = R.id.item_vk_current_play_list

    /**
     * Returns null for any non-VK state. Otherwise the checks run in this order: the base
     * controller's answer, then an open search, then the origin of a type 26 state, then the
     * table. Example: VkState(26) whose previous state has itemId 12 recurses and yields
     * item_vk_groups.
     */
    override fun getStateMenuId(state: AbsState<*>): Int? {
        if (state !is VkState) {
            return null
        }

        super.getStateMenuId(state)?.let { return it }

        if (state.previousFragmentInSearch != null) {
            return R.id.item_vk_search
        }

        // a state of type 26 takes the menu item of the state it was opened from
        if (state.itemId == 26 && state.hasPrevious()) {
            // A null from popPrevious gives null. A type 26 state with no previous state reaches
            // the table, where 26 is unmapped.
            return state.popPrevious(false)?.let { getStateMenuId(it) }
        }

        when (state.itemId) {
            0, 1, 7, 8 -> return R.id.item_vk_my_music
            2, 9, 10, 11, 24 -> return R.id.item_vk_friends
            3, 12, 13, 14, 25 -> return R.id.item_vk_groups
            6 -> return R.id.item_vk_saved
            15 -> return R.id.item_vk_recommendations
            16 -> return R.id.item_vk_popular
            21, 22, 23 -> return R.id.item_vk_newsfeed
        }

        return null
    }

    private fun checkImportCache() {
        // Runs only for an authorized account with no cached tracks. The post defers
        // refreshProfile to the root view's queue, and nothing is posted while rootView is null.
        if (!VkAccount.load().isAuthorized || VkDB.instance.hasCachedTracks()) return
        runOnce({ rootView?.post { refreshProfile() } }, "import_cache_on_create-9")
    }

    override fun setItemColorFilter(id: Int, filter: ColorFilter) {
        // The id is ignored, and nothing changes on page 0. A selected tab puts the filter on the
        // icon, and on the badge and indicator when the theme flags allow. Otherwise those filters
        // are cleared.
        if (menuFragment.currentPage == 0) return
        if (tabVk.isSelected) {
            iconView?.setColorFilter(filter)
            if (showBadge) {
                badgeView?.setColorFilter(filter)
            }
            if (showCounter) {
                indicatorView?.setColorFilter(filter)
            }
        } else {
            if (showBadge) {
                badgeView?.clearColorFilter()
            }
            if (showCounter) {
                indicatorView?.clearColorFilter()
            }
            iconView?.clearColorFilter()
        }
    }

    override fun setRootView(rootView: ViewGroup) {
        showBadge = ResourceUtils.resolveBooleanAttr(2130772519, rootView.context)
        showCounter = ResourceUtils.resolveBooleanAttr(2130772520, rootView.context)

        val vs = rootView.findViewById<ViewStub>(R.id.tab_profile_placeholder_vs)
        // The stub exists only until it is inflated, so a second call finds null and fails on the
        // !!. tabVk can be found only after inflation.
        vs!!.inflate()
        tabVk = rootView.findViewById<ViewGroup>(R.id.tabVk)!!
        tabVk.isSelected = true

        iconView = tabVk.findViewById(R.id.tab_profile_image)
        if (ResourceUtils.resolveDrawable(2130772537, rootView.context) === null) {
            iconView = null
        }
        tabVkPlaceholder = tabVk.findViewById(R.id.tabVkPlaceholder)
        avatarView = tabVk.findViewById(R.id.tab_profile_avatar)
        badgeView = tabVk.findViewById(R.id.tab_counter_badge)
        indicatorView = tabVk.findViewById(R.id.tab_counter_indicator)
        // Picks the starting mode. 3 needs an authorized account and a first open time; 2 holds
        // while the preference is unset or true; otherwise 1. Example: no login and no stored
        // preference gives 2.
        onItemClicked(when {
            VkAccount.load().isAuthorized && DialogUtils.hasFirstOpenTime(App.preferences) -> 3
            App.preferences.getBoolean("slidingmenu_first_launch_after_setup_vk", true) -> 2
            else -> 1
        })
    }

    fun refreshProfile() {
        selectRoots(VkDownloadPaths.getTracksFolder(false), VkDownloadPaths.getDownloadFolder(false))
    }

    fun selectRoots(vararg paths: String) {
        // Scans every given folder with one VkTagsCacheScanner. Nothing happens when the fragment
        // has no absActivity.
        menuFragment.absActivity?.importCache(VkTagsCacheScanner(*paths))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        AppLogger.warn("onActivityResult vkMenuComponent, requestCode = " + requestCode + ", resultCode = " + resultCode +
                ", menu = " + menuFragment + ", activity = " + menuFragment.activity)
        val activity = menuFragment.activity
        // Returns false when the menu fragment has no activity. Otherwise the SDK decides whether
        // it consumed the request code.
        return activity != null && activity.onActivityResultVk(requestCode, resultCode, data)
    }

    fun logIn() {
        menuFragment.logInVk()
    }

    fun isExtraSectionsEnabled(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReceived(messageEvent: BundleBuilder) {
        when (messageEvent.message) {
            "io.landaria.player.action.vk_log_in" -> {
                // Switches to mode 3. The cache import starts only in MainActivity and only when
                // no tracks are cached.
                onItemClicked(3)
                if (menuFragment.activity is MainActivity && !VkDB.instance.hasCachedTracks()) {
                    refreshProfile()
                }
            }
            "io.landaria.player.action.vk_log_out" -> {
                onItemClicked(1)
                if (menuFragment.activity is MainActivity) {
                    // If the selected item belongs to this controller, the local start screen
                    // opens in its place. A saved VK plugin id is then reset to the local plugin.
                    if (getItemById(menuFragment.selectedItemId) != null) {
                        menuFragment.openItem(R.id.item_local_start, false)
                    }
                    if (AbsState.loadPluginId() == VkPlugin.pluginId) {
                        AbsState.savePluginId(LocalPlugin.packageName)
                    }
                }
            }
        }
    }

    override fun getSection(id: Int): PluginFragmentItem {
        // Each call builds a new fragment with its starting VkState and a tag. Most of these
        // itemIds map back to the same item in getStateMenuId, for example 24 to friends and 21 to
        // newsfeed. Unknown ids throw.
        val res: Pair<BaseFragment, String> = when (id) {
            R.id.item_vk_my_music -> VkTabsFragment().setState(VkState(0)) to "vkMyMusic"
            R.id.item_vk_popular -> TracksVkFragment().setState(VkState(16)) to "vkPopular"
            R.id.item_vk_recommendations -> TracksVkFragment().setState(VkState(15)) to "vkRecommendations"
            R.id.item_vk_saved -> TracksVkFragment().setState(VkState(6)) to "vkSaved"
            R.id.item_vk_friends -> ProfilesVkFragment().setState(VkState(24)) to "vkFriends"
            R.id.item_vk_groups -> ProfilesVkFragment2().setState(VkState(25)) to "vkGroups"
            R.id.item_vk_search -> VkSearchResultFragment().setState(VkState(17)) to "vkSearch"
            R.id.item_vk_current_play_list -> absPlugin.createFragmentContext().fragment to "vkCurrent"
            R.id.item_vk_newsfeed -> VkNewsTabsFragment().setState(VkState(21)) to "vkNews"
            else -> throw IllegalArgumentException("Unknown view id!")
        }

        return PluginFragmentItem(res.first, res.second)
    }

    override fun setExpanded(expanded: Boolean) {
        tabVk.isSelected = expanded
    }

    override fun getTitleResId(): Int {
        return 2130903222
    }

    override fun onItemClicked(itemId: Int) {
        // Any itemId other than 1, 2 or 3 hides the placeholder and the avatar but keeps the
        // previous click listener.
        tabVkPlaceholder.visibility = if (itemId == 2) View.VISIBLE else View.GONE
        if (itemId == 3) {
            tabVk.isActivated = true
            loadAvatar()
        } else {
            tabVk.isActivated = false
            avatarView?.visibility = View.GONE
        }

        if (itemId == 1 || itemId == 2) {
            tabVk.setOnClickListener { logIn() }
        } else if (itemId == 3) {
            tabVk.setOnClickListener { menuFragment.selectTab(1) }
        }
    }

    private fun loadAvatar() {
        AppLogger.warn("menu: loadImage avatarUrl = " + VkAccount.load().avatarUrl)
        // avatarView must exist in the inflated layout, or the !! throws.
        avatarView!!.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(VkAccount.load().avatarUrl)).build())
        avatarView!!.visibility = View.VISIBLE
    }

    override fun initViews() {
        checkImportCache()
        addMenuItemById(R.id.item_vk_current_play_list)
        addMenuItemById(R.id.item_vk_my_music)
        addMenuItemById(R.id.item_vk_newsfeed)
        addMenuItemById(R.id.item_vk_friends)
        addMenuItemById(R.id.item_vk_groups)
        addMenuItemById(R.id.item_vk_popular)
        addMenuItemById(R.id.item_vk_recommendations)
        addMenuItemById(R.id.item_vk_search)
        addMenuItemById(R.id.item_vk_saved)
        // EventBus rejects a second registration of the same subscriber, so initViews must not run
        // again before onDestroyView unregisters.
        EventBus.getDefault().register(this)
        updateTabVisibility()
    }

    fun updateTabVisibility() {
        // isVkEnabled and isExtraSectionsEnabled both return true, so all three items stay
        // visible. With a null rootView nothing changes.
        rootView?.findViewById<View>(R.id.item_vk_search)?.visibility = if (isVkEnabled()) View.VISIBLE else View.GONE
        val vkSubTaskEnabled = if (isExtraSectionsEnabled()) View.VISIBLE else View.GONE
        rootView?.findViewById<View>(R.id.item_vk_recommendations)?.visibility = vkSubTaskEnabled
        rootView?.findViewById<View>(R.id.item_vk_popular)?.visibility = vkSubTaskEnabled
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        fun logOut() {
            // The account and cached positions are cleared before the event is posted, so
            // onMessageReceived sees the logged-out state.
            VkAccount.logout()
            VkDB.instance.clearCachedPositions()
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.vk_log_out"))
        }
    }
}
