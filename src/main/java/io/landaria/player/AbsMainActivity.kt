package io.landaria.player

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.readystatesoftware.systembartint.SystemBarTintManager
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Completable
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.Activities.SlidingMenuActivity
import io.landaria.player.Activities.ThemedActivity
import io.landaria.player.Activities.registerPackageReceiver
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Datas.Colors.ColorItem
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.v.ErrorResult
import io.landaria.player.Datas.enums.LicenseUtils
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Dialogs.ContextMenuDialog
import io.landaria.player.Dialogs.SleepDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.DimOverlay
import io.landaria.player.Helpers.isMediaStoreUpdated
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.Helpers.VolumeKeyHandler
import io.landaria.player.Helpers.ad.AdController
import io.landaria.player.Services.PlayingService
import io.landaria.player.plugin.PluginManager
import io.landaria.player.Services.StartServiceTask
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.RomDetector
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.helpers.RemoteSizeHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher


/**
 * Base for the main screen. onCreate sets window flags before super.onCreate, inflates layoutId,
 * then runs initActivity, which wires the toolbar, sliding menu, pull-to-refresh and EventBus.
 * Also listens for the sliding menu opening.
 */
abstract class AbsMainActivity : SlidingMenuActivity(), SlidingMenu.OnOpenListener {
    private var menuItemListeners: MutableList<PopupMenu.OnMenuItemClickListener> = ArrayList()
    private var sleepDialog: SleepDialog? = null
    var isPowerSaving = false
    var isPowerAnimations = false
    protected var optionsMenu: Menu? = null
        private set
    private var themeProvider: LayoutHelper? = null
    var statusBarHeight = 0
        private set
    var hasStatusBarTint = false
        private set
    protected lateinit var viewAboveStatus: View

    private var systemBarTintManager: SystemBarTintManager? = null

    private var isImporting = false

    private var statusBarColor = 0

    protected var hasSolidStatusBarColor = false
        private set

    /**
     * Volume-key gestures are mapped to previous and next track commands for PlayingService.
     * onVolumeAdjusted is deliberately a no-op.
     */
    private val keyListener = object : VolumeKeyHandler.VolumeButtonsCallbacks {
        override fun onVolumeAdjusted(steps: Int) {
        }

        override fun onVolumeDown() {
            sendPlayingServiceAction("io.landaria.player.action.previous")
        }

        override fun onVolumeUp() {
            sendPlayingServiceAction("io.landaria.player.action.next")
        }
    }

    lateinit var menuFragment: MenuFragment

    abstract val layoutId: Int

    /**
     * The status bar gets the color darkened by a factor of 0.55. The toolbar background is
     * created once and then reused. It is mutated so that setting the shared colorFilter does not
     * tint other users of the same drawable state.
     */
    fun applyThemeColor(color: Int) {
        val darker = 0.55f
        setStatusBarColor(ColorUtils.multiplyColor(color, darker))
        if (backgroundDrawable == null) {
            backgroundDrawable = getBackgroundDrawable(this).mutate()
        }
        // colorFilter is the process-wide filter from the companion. It may still be null if
        // updateColors never ran with startingUp.
        backgroundDrawable!!.colorFilter = colorFilter
        toolbar!!.background = backgroundDrawable
    }

    /**
     * On API 21+ the window colors the bar itself. On 19–20 only the tint manager from
     * initWindowFlags can, and it exists only on KitKat without theme tint. Otherwise the bar
     * color is not changed. With isStatusBarOverlay set, viewAboveStatus must already be created
     * by ensureDefaultTheme.
     */
    fun setStatusBarColor(color: Int) {
        if (isStatusBarOverlay) {
            viewAboveStatus.setBackgroundColor(color)
        }
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = color
        } else if (Build.VERSION.SDK_INT >= 19) {
            systemBarTintManager?.setTintColor(color)
        }
    }

    /**
     * Order matters. The toolbar must exist before initPullToRefresh and the status bar offsets use it.
     * A fragment tagged "menuFragment" must already be added, or the cast throws. keyHandler is
     * assigned here, and the key callbacks below rely on that.
     */
    open fun initActivity(savedInstanceState: Bundle?) {

        actionBarSize = ResourceUtils.resolveDimenPixelSize(android.R.attr.actionBarSize, this)

        contentContainer = findViewById(R.id.list_container_banner)
        listContainerBanner = contentContainer!!.parent as ViewGroup
        hideHardwareMenuKey()

        initToolbar()

        initViews()

        // Colors and the filter are picked from the playback position only on a fresh start with
        // themeColor still 0. A recreated activity keeps the current choice.
        updateColors(savedInstanceState == null && themeColor == 0, this)

        val bottomShadow = findViewById<View>(R.id.imgBottomActionBarShadow)
        actionBarShadow = bottomShadow

        // After recreation, the restored SleepDialog is found again so onTrackChanged can reach
        // it.
        if (savedInstanceState != null) {
            sleepDialog = supportFragmentManager.findFragmentByTag("SleepDialog") as SleepDialog?
        }

        menuFragment = supportFragmentManager.findFragmentByTag("menuFragment") as MenuFragment

        initPullToRefresh()

        initSlidingMenu()

        isPowerSaving = App.preferences.getBoolean("powersaving", false)

        isPowerAnimations = App.preferences.getBoolean("poweranimations", true)
        keyHandler = VolumeKeyHandler(keyListener, this)

        createBroadcastRec()

        // With tint, content is laid out under the status bar. The toolbar, main container and
        // list are therefore pushed down by statusBarHeight.
        if (this.hasStatusBarTint) {
            ViewUtils.addTopMargin(toolbar, statusBarHeight)
            ViewUtils.addTopMargin(mainContainer, statusBarHeight)
            ViewUtils.setMargins(listContainer, null, statusBarHeight)
        }
        addArtworkShadow()

        // If a scan started before this activity existed, the spinner is shown for it. The class
        // name is the caller key that groups refresh tasks.
        if (MediaScanner.isScanning()) {
            setRefreshing("scanner", true, this::class.java.name)
        }

        // Unregistered in onDestroy.
        EventBus.getDefault().register(this)

        statusBarManager?.addContent(toolbar, false, true, true, true)
        lightenEnabled = ResourceUtils.resolveBooleanAttr(2130772492, this)
    }

    /**
     * Only added when the theme defines a status bar background. Its height equals
     * statusBarHeight.
     */
    private fun addStatusBarView() {
        val res = ResourceUtils.resolveAttributeResourceId(R.attr.act_statusBar_background, this)

        if (res != 0) {
            val statusBarView = View(this)
            val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
            statusBarView.setBackgroundResource(res)
            slidingMenu.addView(statusBarView, lp)
        }
    }


    /**
     * On tablets the drawer stays visible, so the toolbar starts after the drawer width.
     */
    private fun applyLeftMargin() {
        if (ResourceUtils.isTablet() && toolbar != null) {
            val params = toolbar!!.layoutParams as ViewGroup.MarginLayoutParams
            params.leftMargin = resources.getDimensionPixelOffset(R.dimen.navigation_drawer_width)
            toolbar!!.requestLayout()
        }
    }

    /**
     * On tablets the drawer is never toggled, so navigation acts as back.
     */
    override fun onNavigationClick() {
        if (ResourceUtils.isTablet()) {
            onBackPressed()
        } else {
            slidingMenu.toggle(true)
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        applyLeftMargin()
    }

    /**
     * The overlay view is inserted at the toolbar's index, so it is drawn just before the toolbar.
     * Its LayoutParams type matches the parent, because a RelativeLayout parent needs
     * RelativeLayout.LayoutParams.
     */
    protected fun ensureDefaultTheme() {
        val parent = toolbar!!.parent as ViewGroup

        viewAboveStatus = FrameLayout(this)
        viewAboveStatus.setBackgroundColor(statusBarColor)
        val lp: ViewGroup.MarginLayoutParams = if (parent is RelativeLayout) {
            RelativeLayout.LayoutParams(0, 0)
        } else {
            ViewGroup.MarginLayoutParams(0, 0)
        }

        lp.height = statusBarHeight
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT

        if (ResourceUtils.isTablet()) {
            lp.leftMargin = resources.getDimensionPixelOffset(R.dimen.navigation_drawer_width)
        }

        viewAboveStatus.layoutParams = lp

        parent.addView(viewAboveStatus, parent.indexOfChild(toolbar), lp)
        statusBarManager?.addContent(viewAboveStatus, false, true, true, true)
    }


    /**
     * Rescans when storage write access is granted, or when the device is below API 23, and the
     * media store reports an update.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun checkStoragePermission() {
        if (!(Build.VERSION.SDK_INT >= 23
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && isMediaStoreUpdated()) {
            rescan()
        }
    }

    /**
     * When a registered plugin package is reported, the cached theme is invalidated and the
     * activity recreated. The receiver is unregistered in onDestroy.
     */
    protected open fun createBroadcastRec() {
        broadcastReceiver = registerPackageReceiver(this) { packageName ->
            if (packageName in PluginManager.getKnownPackages()) {
                App.pluginController.reload()
                recreate()
            }
        }
    }

    open fun onTrackChanged() {
        sleepDialog?.let {
            if (it.isVisible) it.toggleTimer()
        }
    }

    open fun isWithTabs() = false

    /**
     * Hook for the views a subclass adds to the main layout; runs after the toolbar is set up.
     */
    protected open fun initViews() {
    }

    /**
     * Pushed below the visible toolbar when the screen has no tabs; only layouts that have it.
     */
    private val mainContainer: View?
        get() = findViewById(R.id.mainContainer)
    open fun handleMenuKey() = false

    private var actionModeBar: ActionBarContextView? = null

    fun getActionModeBar(): ActionBarContextView? {
        return actionModeBar
    }

    /**
     * If background work is not allowed yet, the start is retried once via StartServiceTask after
     * 1500 ms on App.handler.
     */
    fun sendPlayingServiceAction(action: String) {
        AppLogger.debug("sendMessagePlayingServiceForeground " + action)
        val intent = Intent(this, PlayingService::class.java).setAction(action)
        if (App.instance.canStartBackgroundWork()) {
            startService(intent)
        } else {
            App.handler.postDelayed(StartServiceTask(this, intent), 1500L)
        }
    }

    /**
     * Each theme attribute is optional, and a resource id of 0 means undefined. Fades are switched
     * off when their degree is missing. Degrees are read as fractions with base 1, so "50%" gives
     * 0.5.
     */
    protected fun initSlidingMenu() {
        slidingMenu.setMode(SlidingMenu.LEFT)

        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset)
        slidingMenu.setSlidingEnabled(true)
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN)

        slidingMenu.setFadingEdgeLength(ResourceUtils.dpToPxInt(20))
        slidingMenu.setBehindWidthRes(R.dimen.navigation_drawer_width)
        slidingMenu.setOnOpenListener(this)

        var res = ResourceUtils.resolveAttributeResourceId(R.attr.act_slidingMenu_innerShadowDrawable, this)
        if (res != 0) {
            slidingMenu.setInnerShadowDrawable(res)
            slidingMenu.setInnerShadowWidth(ResourceUtils.resolveDimenPixelSize(R.attr.act_slidingMenu_innerShadowWidth, this))
        }

        res = ResourceUtils.resolveAttributeResourceId(R.attr.act_slidingMenu_outerShadowDrawable, this)
        if (res != 0) {
            slidingMenu.setOuterShadowDrawable(res)
            slidingMenu.setOuterShadowWidth(ResourceUtils.resolveDimenPixelSize(R.attr.act_slidingMenu_outerShadowWidth, this))
        }

        res = ResourceUtils.resolveAttributeResourceId(R.attr.act_slidingMenu_fadeDegree, this)
        if (res != 0) {
            slidingMenu.setFadeEnabled(true)
            slidingMenu.setFadeDegree(resources.getFraction(res, 1, 1))
        } else {
            slidingMenu.setFadeEnabled(false)
        }

        res = ResourceUtils.resolveAttributeResourceId(R.attr.act_slidingMenu_contentFadeDegree, this)
        if (res != 0) {
            slidingMenu.setContentFadeEnabled(true)
            slidingMenu.setContentFadeDegree(resources.getFraction(res, 1, 1))
            res = ResourceUtils.resolveAttributeResourceId(R.attr.act_slidingMenu_contentFadeColor, this)
            if (res != 0) {
                slidingMenu.setContentFadeColor(resources.getColor(res))
            }
        } else {
            slidingMenu.setContentFadeEnabled(false)
        }

        if (themeProvider != null) {
            updateBehindOffset(if (slidingMenu.isMenuShowing) 1f else 0f)
        }

        slidingMenu.setBehindCanvasTransformer { canvas, percentOpen ->
            if (this@AbsMainActivity.getThemeProvider() != null) {
                this@AbsMainActivity.updateBehindOffset(percentOpen)
            }
        }

    }

    /**
     * Must run after initToolbar, because it reads toolbar!!. It must also run before
     * attachPullToRefresh, since it creates the attacher over listContainer.
     */
    protected fun initPullToRefresh() {

        listContainer = findViewById(R.id.list_container)

        headerTransformer = DefaultHeaderTransformer()
        headerTransformer.setHeaderVisibilityListener(createHeaderCallback(toolbar!!))

        val builder = Options.Builder()
        builder.headerTransformer(headerTransformer)
        builder.headerLayout(R.layout.pull_to_refresh_head_layout)
        builder.refreshOnUp(true)
        val options = builder.build()

        pullToRefreshAttacher = PullToRefreshAttacher(this, options, listContainer)
        pullHeaderFixed = ResourceUtils.resolveBooleanAttr(R.attr.pullToRefresh_headerFixed, this)
        pullHeaderScaled = ResourceUtils.resolveBooleanAttr(R.attr.pullToRefresh_headerScaled, this)
        headerTransformer.setHeaderScaled(pullHeaderScaled)
        headerTransformer.setHeaderFixed(true)
        if (!pullHeaderFixed) {
            headerTransformer.setHeaderHeight(ResourceUtils.resolveDimenPixelSize(R.attr.pullToRefresh_headerLayoutHeight, this))
        }
        headerTransformer.setHeaderFixed(pullHeaderFixed)

        // The themed status bar color is applied only when the pull header is not scaled.
        if (!pullHeaderScaled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val statusBarColor = ResourceUtils.resolveAttributeResourceId(R.attr.act_statusBar_color, this)
            if (statusBarColor != 0) {
                setStatusBarColor(resources.getColor(statusBarColor))
            }
        }
    }

    // Hides the tab strip (or the toolbar's children) while the pull-to-refresh header is shown
    private fun createHeaderCallback(toolbar: Toolbar): DefaultHeaderTransformer.HeaderVisibilityListener {
        return object : DefaultHeaderTransformer.HeaderVisibilityListener {
            override fun onHeaderShown() {
                // The tab strip is preferred when the layout has one; otherwise the toolbar's
                // children are faded.
                animateChildrenAlpha(View.INVISIBLE, false,
                        findViewById<ViewGroup>(R.id.viewpagertab) ?: toolbar)
            }

            override fun onHeaderHidden() {
                animateChildrenAlpha(View.VISIBLE, true,
                        findViewById<ViewGroup>(R.id.viewpagertab) ?: toolbar)
            }
        }
    }

    /**
     * Called from onCreate before super.onCreate and setContentView, so the flags are in place
     * when the decor is built.
     */
    @SuppressLint("InlinedApi")
    protected open fun initWindowFlags() {
        statusBarManager = NavBarHelper.create(this)

        hasStatusBarTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ResourceUtils.resolveBooleanAttr(R.attr.hasStatusBarTint, this)

        statusBarHeight = getStatusBarHeight(resources)

        if (hasStatusBarTint) {
            // FORCE_NOT_FULLSCREEN overrides FULLSCREEN, so the status bar stays visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

            val drawable = getBackgroundDrawable(this)

            // Only a plain-color background yields a solid status bar color. Otherwise
            // statusBarColor stays 0.
            if (drawable is ColorDrawable) {
                statusBarColor = drawable.color
                hasSolidStatusBarColor = true
            }

            isStatusBarOverlay = ResourceUtils.resolveBooleanAttr(R.attr.statusBarOverlay, this)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                systemBarTintManager = initBarTintManager()
            }
        }

        ResourceUtils.setLightStatusBar(ResourceUtils.resolveBooleanAttr(android.R.attr.windowLightStatusBar, this), this)
    }

    /**
     * Tablet-only. Inserted at index 1 of the content view, aligned to the toolbar's right edge.
     * Example: with tint, actionBarSize 168 px plus statusBarHeight 72 px gives a top margin of
     * 240.
     */
    protected fun addArtworkShadow() {
        if (ResourceUtils.isTablet()) {
            val res = ResourceUtils.resolveAttributeResourceId(R.attr.act_artworkShadowDrawable, this)
            if (res != 0) {
                val content: RelativeLayout? = findViewById(R.id.content)
                if (content != null) {
                    val ovalShadow = FrameLayout(this)
                    ovalShadow.setBackgroundResource(res)
                    val llp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    val actionBarSize = ResourceUtils.resolveDimenPixelSize(android.R.attr.actionBarSize, this)
                    llp.topMargin = if (hasStatusBarTint) actionBarSize + statusBarHeight else actionBarSize
                    llp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toolbar)
                    content.addView(ovalShadow, 1, llp)
                }
            }
        }
    }

    /**
     * The banner goes directly after contentContainer. If adShownCheck is null or returns false,
     * the banner margin is reset to 0 so no space is reserved.
     */
    fun addBannerToList(banner: View, height: Int) {
        val index = listContainerBanner.indexOfChild(contentContainer)
        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        if (ResourceUtils.isTablet()) {
            lp.leftMargin = resources.getDimensionPixelOffset(R.dimen.navigation_drawer_width)
        }
        listContainerBanner.addView(banner, index + 1, lp)
        AppLogger.warn("ads: addBannerToList ")


        statusBarManager?.addContent(banner, false, true, true, true)

        if (adShownCheck?.invoke() != true) {
            refreshBannerMargin(0)
        }
    }

    /**
     * Needs a focused view that is attached to a window, because the keyboard is hidden by window
     * token.
     */
    protected fun hideKeyboard() {
        if (currentFocus != null && currentFocus!!.windowToken != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    fun addMenuItemListener(listener: PopupMenu.OnMenuItemClickListener) {
        menuItemListeners.add(listener)
    }

    fun removeMenuItemListener(listener: PopupMenu.OnMenuItemClickListener) {
        menuItemListeners.remove(listener)
    }


    /**
     * No-op until initPullToRefresh has created the attacher.
     */
    fun attachPullToRefresh(listener: AbsListFragment<*, *, *>, layout: PullToRefreshLayout) {
        if (pullToRefreshAttacher != null) {
            pullToRefreshAttacher?.setOnRefreshListener(listener)
            layout.setPullToRefreshAttacher(pullToRefreshAttacher)
            layout.addAllChildrenAsPullable()
        }
    }

    /**
     * Tablets never show the drawer toggle.
     */
    override fun setTitleAndIcon(title: String?, menuRes: Int, withDrawer: Boolean) {
        super.setTitleAndIcon(title, menuRes, withDrawer && !ResourceUtils.isTablet())
    }

    /**
     * The toolbar search field (SearchController) leaves out its own search icon where the theme
     * shows the screen's icon, the search one there, as the toolbar's navigation icon.
     */
    fun isSearchIconHidden() = isNavigationIcon

    /**
     * Only needed with status bar tint, where the action mode bar must sit below the status bar.
     */
    fun applyActionMode(mode: ActionMode) {
        if (!hasStatusBarTint) return
        val delegate = delegate
        try {
            // The action mode view is private in the appcompat delegate, so it is read by reflection
            val aClass = Class.forName("androidx.appcompat.app.AppCompatDelegateImpl")
            val modeField = aClass.getDeclaredField("mActionModeView")
            modeField.isAccessible = true
            actionModeBar = modeField.get(delegate) as ActionBarContextView
            statusBarManager?.addContent(actionModeBar, false, true, true, true)
            // The margin is posted so it is applied after the action mode view has been set up.
            App.handler.post {
                ViewUtils.setMargins(getActionModeBar(), null, statusBarHeight)
            }

        } catch (e: Exception) {
            e.printDebug()
        }

    }

    interface CacheImporter {
        fun doImport()
    }

    /**
     * Only one import runs at a time. isImporting and the "import_cache" refresh task are cleared
     * on success and on error. The work runs on the RemoteSizeHelper scheduler and is disposed on
     * ON_DESTROY.
     */
    fun importCache(importer: CacheImporter) {
        AppLogger.warn("import cache call, isImporting = $isImporting")
        if (isImporting) {
            return
        }
        isImporting = true

        val tag = "import_cache"

        setRefreshing(tag, true, this::class.java.name)

        val function: () -> Unit = {
            setImporting(false)

            setRefreshing(tag, false, this::class.java.name)
        }

        Completable.fromCallable {
            importer.doImport()
        }.subscribeOnAndObserveMain(RemoteSizeHelper.scheduler)
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe({
                function()
            }, {
                it.printStackTrace()
                function()
            })
    }

    /**
     * Makes ViewConfiguration report no permanent menu key, so the overflow button appears.
     * Failures are ignored because the field is private framework state.
     */
    protected fun hideHardwareMenuKey() {
        try {
            val config = ViewConfiguration.get(this)
            val menuKeyFlag = ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
            menuKeyFlag.isAccessible = true
            menuKeyFlag.setBoolean(config, false)
        } catch (ignored: Exception) {
        }

    }

    fun showShowCase(mode: ShowCaseDialog.ShowCaseMode) {
        showShowCaseDialog(mode, 0, false)
    }

    open fun showShowCaseDialog(mode: ShowCaseDialog.ShowCaseMode,
                                infoRes: Int, canDisable: Boolean) {

        BaseDialog.showFragment(supportFragmentManager, "ShowCaseDialog",
                ShowCaseDialog.newInstance(infoRes, mode, canDisable))

        if (slidingMenu.isMenuShowing) {
            slidingMenu.toggle(true)
        }
    }

    class LayoutHelper {
        val headerOffset: Int
            get() = throw NullPointerException()
    }

    /**
     * Stores the license app-wide. An available license also removes the ad controller.
     */
    open fun onLicenseResolved(resolvedLicense: ResolvedLicense) {
        App.instance.license = resolvedLicense
        if (LicenseUtils.isAvailable(resolvedLicense)) {
            menuFragment.hideAdditionalMenu()
            destroyAdController()
        } else {
            menuFragment.showAdditionalMenu()
        }
    }

    /**
     * Optional, may be null.
     */
    fun getThemeProvider(): LayoutHelper? {
        return themeProvider
    }

    /**
     * No-op unless enabled. The first call creates a base overlay as the stack's bottom entry.
     * Every existing layer is dimmed before the new one is pushed, so only the top layer stays
     * undimmed.
     */
    fun addLightenLayer(layer: DimOverlay) {
        if (!lightenEnabled) return
        if (lightenLayer == null) {
            lightenLayer = DimOverlay(window, 2131428094)
            lightenLayerList = mutableListOf(lightenLayer!!)
        }
        lightenLayerList.forEach { it.setDimmed(true) }
        lightenLayerList.add(layer)
    }

    fun startActivityAnimated(clazz: Class<*>) {
        // Request code 729 identifies activities started this way.
        startActivityForResult(Intent(this, clazz), 729)
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out)
    }

    private var refreshCount = 0

    private var lightenEnabled = false

    /**
     * Keeps a set of task types per caller. The global count changes only when a type actually
     * starts or stops. For example, two setRefreshing("scanner", true, A) calls add 1 once. With
     * show = false the task is recorded but not counted.
     */
    fun setRefreshing(taskType: String, refreshing: Boolean, caller: String, show: Boolean = true) {
        val old = refreshingTasks[caller] ?: ArrayList()
        AppLogger.warn("setRefreshing old = $old, refreshing = $refreshing, called = $caller, show = $show")
        if (refreshing && !old.contains(taskType) || !refreshing && old.contains(taskType)) {
            val inc = if (refreshing) 1 else -1

            if (show) {
                changeRefreshCount(inc)
            }
            if (refreshing) {
                old.add(taskType)
            } else {
                old.remove(taskType)
            }
            refreshingTasks[caller] = old
        }
    }

    /**
     * Neither list is changed; only the count moves by the difference in task counts. Example: old
     * has 2 tasks and new has 0, giving -2.
     */
    fun switchRefreshing(oldName: String, newName: String) {
        val oldTasks = refreshingTasks[oldName]
        val newTasks = refreshingTasks[newName]
        val increment = (newTasks?.size ?: 0) - (oldTasks?.size ?: 0)
        AppLogger.warn("switchRefreshing oldName = $oldName, newName = $newName, increment = $increment, oldTasks = $oldTasks, newTasks = $newTasks")
        if (increment != 0) {
            changeRefreshCount(increment)
        }
    }

    /**
     * Drops all of the caller's tasks at once.
     */
    fun stopRefreshing(caller: String) {
        refreshingTasks[caller]?.let { list ->
            refreshingTasks.remove(caller)
            changeRefreshCount(-list.size)
        }
    }

    private val refreshingTasks = HashMap<String, ArrayList<String>>()

    abstract fun setOnColorFilterListener(listener: ColorFilterListener)
    abstract fun removeColorFilterListener(listener: ColorFilterListener)

    /**
     * Ads start once the session number reaches the remote "show_ads_on_session" threshold, and at
     * most one controller exists. Example: with a threshold of 3, sessions 0–2 show no ads.
     */
    open fun initAdController() {
        val currentSession = App.preferences.getInt("session_num", 0)
        AppLogger.warn(
            "ads: init ad controller if need, " +
                "show_ads_on_session = ${FirebaseRemoteConfig.getInstance().getLong("show_ads_on_session")} currentSession = $currentSession")

        if (FirebaseRemoteConfig.getInstance().getLong("show_ads_on_session") <= currentSession && adController == null) {
            adController = AdController(this).apply {
                start()
            }
        }
    }

    /**
     * can return null if ad not shown
     */
    var adController: AdController? = null
        private set

    var bannerMargin = 0
        private set

    /**
     * can change topOffset
     */
    open fun refreshBannerMargin(additional: Int = bannerMargin, isForceUpdate: Boolean = true) {
        AppLogger.warn(
            "ads: refreshBannerMargin additional = $additional, isForceUpdate = $isForceUpdate, " +
                "isWithTabs = ${isWithTabs()}"
        )
        // Non-forced updates are ignored while tabs are shown.
        if (isForceUpdate || !isWithTabs()) {
            bannerMargin = additional
            refreshActionBarMarginToContent(topOffset, true)
        }
    }

    /**
     * Example: offset 72, ad 150 and action bar 168 give 390. With tabs the result is only the
     * offset, 72.
     */
    open fun computeContentTop(mainFragmentProgressOffset: Int, adMargin: Int, isWithTabs: Boolean): Int {
        return mainFragmentProgressOffset + (if (isWithTabs) 0 else adMargin + actionBarSize)
    }

    private var adShownCheck: (() -> Boolean)? = null

    /**
     * topOffset is honored only with tabs and is forced to 0 otherwise. diff is the visible
     * toolbar height. Example: a 168 px bar with topOffset 60 gives diff 108, and the toolbar
     * moves up 60 and is clipped to rows 60–168. At diff 0 the toolbar is hidden.
     */
    fun refreshActionBarMarginToContent(topOffset: Int, animate: Boolean = false) {
        val withTabs = isWithTabs()
        val topOffset = if (withTabs) topOffset else 0
        this.topOffset = topOffset
        val mainFragmentProgressOffset = translucentTopOffset
        val adIsShown = adController?.isBannerShown == true
        val adHeight: Int = if (adIsShown) adController!!.bannerHeight else 0
        val diff = actionBarSize - topOffset
        val contentTopMargin = computeContentTop(mainFragmentProgressOffset, adHeight, withTabs)

        // Several margins are refreshed only on animated updates.
        if (animate) {
            if (withTabs) {
                ViewUtils.setMargins(findViewById<View>(R.id.toolbar_shadow), null, bannerMargin)
                ViewUtils.setMargins(findViewById<View>(R.id.viewpagertab), null, diff)
                ViewUtils.setMargins(findViewById<View>(R.id.leftMenuItem), null, adHeight)
            } else {
                ViewUtils.setMargins(mainContainer, null, mainFragmentProgressOffset + diff + adHeight)
            }
            ViewUtils.setMargins(contentContainer, null, contentTopMargin)
        }

        ViewUtils.setMargins(listContainer, null,
            (if (withTabs) bannerMargin - topOffset else 0) + mainFragmentProgressOffset)

        toolbar?.let {
            if (diff == 0) {
                it.alpha = 0f
                it.visibility = View.INVISIBLE
            } else {
                it.alpha = 1f
                it.visibility = View.VISIBLE
            }
            ViewUtils.setMargins(it, null, mainFragmentProgressOffset - topOffset)
            ViewCompat.setClipBounds(it, if (topOffset == 0) null else Rect(0, topOffset, it.width, actionBarSize))
        }

        ViewUtils.setMargins(viewListShadow, null, bannerMargin + contentTopMargin + if (withTabs) diff + adHeight else 0)

        if (adIsShown) {
            adController?.bannerView?.let {
                ViewUtils.setMargins(adController!!.bannerView, null, diff + mainFragmentProgressOffset + bannerMargin)
            }
        }
    }

    /**
     * Calls the superclass onCreate without the setup done in this class.
     */
    fun callSuperOnCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun setAdShownCheck(value: (() -> Boolean)?) {
        adShownCheck = value
    }

    var actionBarSize = 0
        private set

    var topOffset = 0
        private set

    /**
     * Non-zero only when content is drawn under the status bar.
     */
    val translucentTopOffset: Int
        get() = if (hasStatusBarTint) statusBarHeight else 0

    protected open fun onReloadImages(list: ArrayList<Int>?) {
        onTrackChanged()
    }

    @SuppressLint("CheckResult")
    fun checkUpdates(noError: Boolean) {
        LandariaApi.getThemesJson()
            .map(ThemeUpdateChecker(noError))
            .io()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(ThemeUpdateChecker.checkConsumer(this, noError),
                ErrorLoggingConsumer(noError))
    }

    fun setImporting(importing: Boolean) {
        this.isImporting = importing
    }

    /**
     * Any Throwable during layout or setup goes to onThemeLoadFailed instead of crashing. An extra
     * status bar view is added on API 21–22 and on KitKat ROMs flagged by RomDetector.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        initWindowFlags()
        super.onCreate(savedInstanceState)

        try {
            val inflatedView = layoutInflater.inflate(layoutId, null)
            setContentView(inflatedView)

            setLayoutSafe(R.layout.list_moving_up_or_down)
            setBehindLayout(R.layout.sliding_menu_frame)

            initActivity(savedInstanceState)

            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT
                    && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && RomDetector.isMiui()) {
                addStatusBarView()
            }
        } catch (e: Throwable) {
            onThemeLoadFailed(e)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu

        // The overflow item is always shown in the bar, with order 11.
        val item = menu.add(0, R.id.more_popup, 11, 2131231404)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        item.icon = ResourceUtils.resolveDrawable(R.attr.ic_more, this)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears only this activity's handler, not App.handler.
        handler.removeCallbacksAndMessages(null)
        if (pullToRefreshAttacher != null) {
            pullToRefreshAttacher?.destroy()
        }
        EventBus.getDefault().unregister(this)

        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver)
    }

    /**
     * Back is always consumed. The menu key is left to handleMenuKey, which defaults to unhandled.
     * Other keys go to the volume handler first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }

        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleMenuKey()
        }
        else keyHandler != null && keyHandler!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    /**
     * keyHandler is set in initActivity.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageReceived(messageEvent: BundleBuilder) {
        super.onMessageReceived(messageEvent)
        when (messageEvent.message) {
            "io.landaria.player.action.TrackChanged" -> onTrackChanged()
            "io.landaria.player.action.sleep" -> finish()
            "io.landaria.player.action.reload_image" -> onReloadImages(
                    messageEvent.bundle.getIntegerArrayList("positionList"))
            "io.landaria.player.action.vk_plugin_changed" -> {
                App.pluginController.reload()
                recreate()
            }
            "io.landaria.player.action.license_resolved" -> onLicenseResolved(App.instance.license!!)
        }
    }

    override fun onOpen() {
        hideKeyboard()
        menuFragment.onMenuOpened()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item)) {
            return true
        }
        when (item.itemId) {
            R.id.more_popup -> {
                if (optionsMenu != null) {

                    // Registered listeners are asked in order, and the first one returning true
                    // stops the search. If none handles the item, it re-enters this method.
                    val l = PopupMenu.OnMenuItemClickListener { item ->
                        val bProcessed = menuItemListeners.any { it.onMenuItemClick(item) }
                        bProcessed || onOptionsItemSelected(item)
                    }
                    ContextMenuDialog.newInstance(this, l, ContextMenuDialog.copyVisibleMenu(optionsMenu!!, this))
                }
                return true
            }
            R.id.equalizer -> {
                // If the equalizer is already the selected screen, the menu is shown instead of
                // opening a duplicate activity.
                if (menuFragment.selectedItemId != R.id.equalizer) {
                    startActivityAnimated(EqualizerActivity::class.java)
                } else {
                    showMenu()
                }
                return true
            }
            R.id.settings -> {
                if (menuFragment.selectedItemId != R.id.settings) {
                    startActivityAnimated(PrefActivity::class.java)
                } else {
                    showMenu()
                }
                return true
            }
            R.id.sleep_timer -> {
                // Kept so onTrackChanged can reach the dialog.
                sleepDialog = SleepDialog()
                sleepDialog!!.showDialog(supportFragmentManager, "SleepDialog")

                return true
            }
            else ->
                return false
        }
    }


    override fun onResume() {
        super.onResume()
        lightenLayer?.bringToFront()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanFinished(message: ErrorResult) {
        // The scanner task is cleared first so that rescan() can register it again.
        setRefreshing("scanner", false, this::class.java.name)
        AppLogger.warn("scan: onScanFinished ${message.isSuccess}")

        if (message.isSuccess) {
            rescan()
        }
    }


    val isLifecycleStarted: Boolean
        get() = this.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)


    private var keyHandler: VolumeKeyHandler? = null

    private var backgroundDrawable: Drawable? = null

    // The theme provider's offset logic is not available; this always fails
    private fun updateBehindOffset(percentOpen: Float) {
        themeProvider!!.headerOffset
        throw NullPointerException()
    }

    protected var listContainer: FrameLayout? = null
        private set

    private var pullHeaderFixed: Boolean = false

    var pullHeaderScaled: Boolean = false
        private set

    var statusBarManager: NavBarHelper? = null
        private set
    var isStatusBarOverlay: Boolean = false
        private set

    /**
     * Content is laid out under the status bar.
     */
    val isTranslucentStatusBar: Boolean
        get() = hasStatusBarTint


    var handler = Handler()
        private set

    private var pullToRefreshAttacher: PullToRefreshAttacher? = null

    lateinit var headerTransformer: DefaultHeaderTransformer

    var contentContainer: ViewGroup? = null
        protected set

    lateinit var listContainerBanner: ViewGroup

    private var viewListShadow: View? = null

    fun setViewListShadow(viewListShadow: View?) {
        this.viewListShadow = viewListShadow
    }

    /**
     * The count is clamped at 0. A negative value is logged as an IllegalStateException and the
     * spinner is hidden.
     */
    private fun changeRefreshCount(inc: Int) {
        refreshCount += inc
        if (refreshCount < 0) {
            IllegalStateException().printDebug()
            refreshCount = 0
            pullToRefreshAttacher?.setRefreshing(false)
        } else if (refreshCount == 0) {
            pullToRefreshAttacher?.setRefreshing(false)
        } else {
            pullToRefreshAttacher?.setRefreshing(true)
        }
    }

    fun isLightenEnabled() = lightenEnabled

    private var lightenLayer: DimOverlay? = null

    private lateinit var lightenLayerList: MutableList<DimOverlay>

    /**
     * Assumes addLightenLayer ran at least once, because the list is lateinit. The new top layer
     * is undimmed.
     */
    fun removeLightenLayer(layer: DimOverlay) {
        if (!lightenEnabled) return
        lightenLayerList.remove(layer)
        val index = lightenLayerList.size - 1
        if (index >= 0) lightenLayerList[index].setDimmed(false)
    }

    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * The shadow goes at index 1 when the theme says on top, otherwise at 0. Its top margin grows
     * by statusBarHeight with tint.
     */
    protected fun addViewListShadow(viewAnim: ViewGroup) {
        val shadow = ResourceUtils.resolveAttributeResourceId(R.attr.act_pobedit_shadowDrawable, this)
        if (shadow != 0) {
            viewListShadow = View(this)
            viewListShadow!!.setBackgroundResource(shadow)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.bottomMargin = ResourceUtils.resolveDimenPixelSize(R.attr.ripple_radius, this)
            lp.topMargin = resources.getDimensionPixelOffset(R.dimen.toolbar_card_offset)
            if (ResourceUtils.isTablet()) {
                lp.leftMargin = resources.getDimensionPixelOffset(R.dimen.navigation_drawer_width)
            }
            if (hasStatusBarTint) {
                lp.topMargin += statusBarHeight
            }

            val index = if (ResourceUtils.resolveBooleanAttr(R.attr.act_pobedit_shadowOnTop, this)) 1 else 0
            viewAnim.addView(viewListShadow, index, lp)

            statusBarManager?.addContent(viewListShadow, true, true, true, true)
        }
    }

    fun destroyAdController() {
        adController?.destroy()
        adController = null
        if (adShownCheck?.invoke() != true) {
            refreshBannerMargin(0)
        }
    }

    /**
     * Without mounted external storage the user gets a toast, and the spinner is hidden only if no
     * other task counts. If a scan is already running, it is only joined. Otherwise the last scan
     * time is reset to 0 and the storage cache cleared before a new scan.
     */
    fun rescan() {
        AppLogger.warn("scan: rescanning, " + MediaScanner.isScanning())
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
            ToastHelper.showResource(2131230864)
            if (refreshCount == 0) {
                pullToRefreshAttacher?.setRefreshing(false)
            }
            return
        }
        setRefreshing("scanner", true, this::class.java.name)
        if (MediaScanner.isScanning()) {
            return
        }
        App.preferences.edit().putLong(oldScanTimeKey, 0).apply()
        StorageUtils.clearCache()
        MediaScanner().scanAsync()
    }

    fun setActionModeBar(actionModeBar: ActionBarContextView?) {
        this.actionModeBar = actionModeBar
    }

    interface ColorFilterListener {
        fun onColorFilterChanged(filter: ColorFilter?)
    }

    /**
     * A non-null url means a player update was offered.
     */
    class UpdateInfo(var isAvailable: Boolean, var url: String?)

    companion object {
        var backgroundAlpha = 147
            private set
        var backScaleFactor = 23
            private set
        var statusAlpha = 122
            private set

        var oldScanTimeKey = "oldscantime5.11.3"
            private set
        var keySuffix = "_k"
            private set
        var bindSuffix = "_bind"
            private set
        var lightSuffix = "_l"
            private set
        var themeAppliedKey = "_theme_was_applied"
            private set

        var themeColor = 0
        /**
         * Shared by every activity in the process and volatile so writes are visible across
         * threads.
         */
        @Volatile
        var colorFilter: ColorFilter? = null
        @Volatile
        var isAverageColor: Boolean = false
        @Volatile
        private var colors: IntArray? = null
        @Volatile
        private var darkFilterList: List<ColorFilter>? = null
        @Volatile
        private var lightFilterList: List<ColorFilter>? = null
        @Volatile
        private var brightnessFactor = 0f
        @Volatile
        private var contrastFactor = 0f
        @Volatile
        private var saturationFactor = 0f

        fun getDefaultStatusBarHeight() = ResourceUtils.dpToPxInt(35)

        /**
         * Falls back to 35 dp when the framework dimen is missing or 0.
         */
        fun getStatusBarHeight(resources: Resources): Int {
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val size = if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
            return if (size <= 0) getDefaultStatusBarHeight() else size
        }

        fun createItem(colorIndex: Int) = ColorItem(null, getColorByIndex(colorIndex), null)

        /**
         * The index wraps by modulo: with 5 colors, 7 gives 2. A negative index leaves a negative
         * remainder, which returns 0. An empty array throws ArithmeticException.
         */
        fun getColorByIndex(colorIndex: Int): Int {
            val index = wrapIndex(colorIndex, colors!!.size)
            return if (index in 0..colors!!.size - 1) colors!![index] else 0
        }

        fun wrapIndex(index: Int, size: Int) = index % size

        /**
         * colorIndex must be non-negative, and updateColors must have run.
         */
        fun getDarkFilter(colorIndex: Int): ColorFilter {
            val index = wrapIndex(colorIndex, darkFilterList!!.size)
            return darkFilterList!![index]
        }


        fun getLightFilter(colorIndex: Int): ColorFilter {
            val index = wrapIndex(colorIndex, lightFilterList!!.size)
            return lightFilterList!![index]
        }

        fun getBackgroundDrawable(activity: Activity): Drawable {
            val res = ResourceUtils.resolveDrawable(R.attr.act_backgroundDrawable, activity)
            return res ?: ColorDrawable(ResourceUtils.resolveColor(R.attr.act_colorPrimary, activity))
        }

        /**
         * visibility only selects the target alpha, and View visibility is never changed. Hiding
         * starts from 1, while showing starts from the current alpha. Views already at the target
         * are skipped. Animated changes run together over 200 ms.
         */
        fun animateChildrenAlpha(visibility: Int, animate: Boolean, viewGroup: ViewGroup) {
            val count = viewGroup.childCount
            var animators: ArrayList<Animator>? = null
            if (animate) {
                animators = ArrayList<Animator>()
            }
            for (i in 0..count - 1) {
                val view = viewGroup.getChildAt(i)
                val currentAlpha = if (visibility == View.VISIBLE) view.alpha else 1f
                val anim = if (visibility == View.VISIBLE) 1f else 0f

                if (view.alpha != anim) {
                    if (animate) {
                        animators!!.add(ObjectAnimator.ofFloat(view, "alpha", currentAlpha, anim))
                    } else {
                        view.alpha = anim
                    }
                }
            }
            if (animate && animators!!.size > 0) {
                val animatorSet = AnimatorSet()
                animatorSet.playTogether(animators)
                animatorSet.duration = 200
                animatorSet.start()
            }
        }

        fun updateColors(startingUp: Boolean, themeableActivity: ThemedActivity) {
            // Average colors are used unless power saving is on with "powercolors" enabled.
            isAverageColor = App.preferences.getBoolean("averagecolor", true)
                    && (!App.preferences.getBoolean("powersaving", false)
                    || !App.preferences.getBoolean("powercolors", true))

            val intColors = ResourceUtils.resolveIntArray(R.attr.intcolors, themeableActivity)

            colors = if (isAverageColor) {
                intColors
            } else {
                // Without average colors, one stored color is used. It defaults to the theme's
                // first color, or to the fixed fallback.
                intArrayOf(App.preferences.getInt("intColor", intColors?.getOrNull(0) ?: 0xFF5C88F7.toInt()))
            }

            darkFilterList = colors?.map { ColorUtils.createMultiplyFilter(ColorUtils.multiplyColor(it, 0.7f)) }

            lightFilterList = colors?.map { ColorUtils.createFilterFromColor(it) }

            if (startingUp) {
                val position = PlayingService.indexTrack
                themeColor = getColorByIndex(position)
                colorFilter = getLightFilter(position)
            }

            brightnessFactor = ResourceUtils.resolveFloat(R.attr.brightnessFactor, themeableActivity)
            saturationFactor = ResourceUtils.resolveFloat(R.attr.saturationFactor, themeableActivity)
            contrastFactor = ResourceUtils.resolveFloat(R.attr.contrastFactor, themeableActivity)
        }

        /**
         * Order is not preserved.
         */
        fun distinct(vararg strings: String): Array<String> {
            val hashSet = HashSet<String>(strings.size)
            hashSet.addAll(strings)
            return hashSet.toTypedArray()
        }

        fun findActionBarContainer(activity: Activity): View {
            return activity.window.decorView.findViewById<View>(activity.resources
                    .getIdentifier("action_bar_container", "id", "android"))
        }


        fun getAverageColor(bitmap: Bitmap): Int {
            return ColorUtils.computeTintedColor(bitmap, saturationFactor, contrastFactor, brightnessFactor)
        }
    }

}
