/*
 * Shows the theme store: store data is loaded from a local cache and the network, listed as rows
 * in a RecyclerView, and shown as an auto-scrolling banner pager above the list, while purchase
 * state is tracked for each entry. onCreate sets up the views, the billing observers and the
 * receivers, then either reuses data kept in the DataViewModel or reads the cache before calling
 * loadStore. Every successful load goes through onStoreLoaded, which adjusts entries and banners,
 * stores the data, refreshes both adapters through updateAdapter and starts price loading once.
 * purchaseStates and purchasedSkus are written by the price loader, the billing observers and
 * activity results, and StoreAdapter reads purchaseStates to choose each row's button. Package
 * broadcasts, license intents and EventBus messages re-render rows or reload from cache, and
 * onDestroy undoes every registration made in onCreate.
 */
package io.landaria.player.Activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.ralvolia.widget.infiniteviewpager.InfinitePagerAdapter
import com.ralvolia.widget.infiniteviewpager.InfiniteViewPager
import com.ralvolia.widget.infiniteviewpager.indicator.CirclePageIndicator
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.isSignatureValid
import io.landaria.player.AppSettings
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreCategory
import io.landaria.player.Apis.models.LocalizedUrl
import io.landaria.player.Apis.models.StoreData
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.StoreLink
import io.landaria.player.Apis.models.displayPrice
import io.landaria.player.Apis.models.getPriceAndAddSaleIfNeed
import io.landaria.player.Apis.models.priceByLanguage
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.isAvailable
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.LicenseChecker
import io.landaria.player.Helpers.MultipleBroadcastReceiver
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.MainActivity
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.getColorCompat
import io.landaria.player.Utils.io
import io.landaria.player.Utils.printDebug
import io.landaria.player.plugin.PluginManager
import java.util.concurrent.Callable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class StoreActivity : BaseActivity() {

    lateinit var viewPager: InfiniteViewPager
    lateinit var linePageIndicator: CirclePageIndicator
    lateinit var receiverPackage: BroadcastReceiver
    lateinit var bannerAdapter: BannerAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var textError: TextView
    lateinit var textTryAgain: TextView
    private lateinit var globalReceiver: MultipleBroadcastReceiver
    private lateinit var googlePlayPurchaseChecker: GooglePlayPurchaseChecker
    /**
     * Supplies apkUrlTask, which getDownloadObservable uses to start a theme download.
     */
    val apkUrlsHolder = ApkUrlsHolder()
    /**
     * One ThemeLoader for each paid entry that passes the signature check; filled once by
     * loadPrices, and every intent from globalReceiver is forwarded to each loader.
     */
    val entries = ArrayList<ThemeLoader>()
    /**
     * Stays null until the first updateAdapter call. loadStore shows its error UI only while it is
     * null, and the license_resolved message refreshes rows only once it exists.
     */
    var adapter: StoreAdapter? = null
    /**
     * Set only by onStoreLoaded and from the DataViewModel in onCreate; both adapters, loadPrices
     * and the billing observers dereference it with !! or ?., so row binding assumes it is already
     * set.
     */
    var storeData: StoreData? = null
    /**
     * Pending openThemeAfterLoad request. updateAdapter runs it once and clears it, and a later
     * request overwrites an earlier one that has not run yet.
     */
    private var onLoadedAction: (() -> Unit)? = null
    /**
     * One-shot callback: every price or purchase update in this class invokes it and then sets it
     * to null, so it fires at most once for each assignment.
     */
    var sealAction: (() -> Unit)? = null

    /**
     * Keyed by entry id; each value is a shared download stream that stays in the map until that
     * stream ends or is disposed.
     */
    val downloadObservables = HashMap<String, Observable<Int>>()

    // entry id -> price
    val purchaseStates = HashMap<String, String?>()
    /**
     * In-app ids known to be owned, including the premium id that the license observers add and
     * remove; add is unconditional, so an id can appear more than once.
     */
    val purchasedSkus = mutableListOf<String>()

    /**
     * Registers a single receiver for all LicenseChecker actions and passes each intent to every
     * ThemeLoader. Because entries is empty until loadPrices runs, intents that arrive earlier
     * reach no loader.
     */
    private fun initGlobalReceiver() {
        globalReceiver = MultipleBroadcastReceiver()
        globalReceiver.addReceiver({ intent ->
            entries.forEach { it.handleActivityResult(intent) }
        }, *LicenseChecker.receiverActions())

        registerReceiver(globalReceiver, globalReceiver.filter)
    }

    /**
     * When the changed package is a known plugin, the theme is reloaded, the cache is re-read
     * asynchronously and onStoreLoaded runs at once on the data already held; for any other
     * package, only the rows whose packageNames list it are re-bound.
     */
    private fun initPackageReceiver() {
        val listener: (String) -> Unit = { packageName: String ->
            if (PluginManager.getKnownPackages().contains(packageName)) {
                App.instance.reloadThemeIfModified()
                reloadStore()
                storeData?.let {
                    onStoreLoaded(it)
                }
            } else {
                storeData?.entries?.forEachIndexed { i, data ->
                    if (data.packageNames.contains(packageName)) {
                        adapter?.notifyItemChanged(i)
                    }
                }
            }
        }

        // Registered last in onCreate and unregistered in onDestroy.
        receiverPackage = registerPackageReceiver(this, listener)
    }

    /**
     * Sizes the banner pager from the screen width. On a phone in portrait the page margin is
     * -11dp, the padding is 8dp, and the item width is the screen width minus 16dp. On a landscape
     * tablet with a 1920px width, the margin also loses 1280px, the padding gains 640px, and the
     * item width becomes 640px minus 16dp. In the other tablet or landscape cases with a 1200px
     * width, the margin loses 600px, the padding gains 300px, and the item width becomes 600px
     * minus 16dp.
     */
    private fun initBanners() {
        var marginBetweenItems = ResourceUtils.dpToPxInt(-11)
        var itemPadding = ResourceUtils.dpToPxInt(8)
        val screenWidth = ResourceUtils.getScreenWidth(windowManager)
        val isLandscape = ResourceUtils.isLandscape()
        if (ResourceUtils.isTablet() || isLandscape) {
            val paddingIncrease: Int
            if (isLandscape && ResourceUtils.isTablet()) {
                marginBetweenItems -= (screenWidth / 1.5f).toInt()
                paddingIncrease = screenWidth / 3
            } else {
                marginBetweenItems -= screenWidth / 2
                paddingIncrease = screenWidth / 4
            }
            itemPadding += paddingIncrease
        }
        val itemWidth = screenWidth - itemPadding * 2
        // A negative page margin pulls the pages together, so the side padding of neighbouring
        // pages overlaps.
        viewPager.pageMargin = marginBetweenItems
        // The height keeps a fixed aspect ratio; for example, a 1000px item width gives a pager
        // height of 489px.
        val itemHeight = (itemWidth * 0.489300f).toInt()
        ViewUtils.setHeight(viewPager, itemHeight)

        // Starts with no banners; updateAdapter supplies the filtered list once store data is
        // available.
        bannerAdapter = BannerAdapter(emptyList(), itemPadding, itemWidth, itemHeight)
        viewPager.setAutoScrollTime(5000)
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = bannerAdapter
        linePageIndicator.setViewPager(viewPager)

        val header = findViewById<RecyclerViewHeader>(R.id.recyclerViewHeader)
        // Attaching the header to recyclerView makes the banner area scroll together with the
        // list.
        header.attachTo(recyclerView)
        recyclerView.setHasFixedSize(true)
    }

    /**
     * Fetches the store from the API, passes the result through StoreCacheWriter, and delivers it
     * until the activity is destroyed. doOnNext hides the spinner only on success. On failure the
     * error text and retry button appear only when no adapter exists, so a failure while cached
     * data is on screen leaves that data in place and shows nothing.
     */
    @SuppressLint("CheckResult")
    fun loadStore() {
        LandariaApi.staticApi.getStore()
                .map(StoreCacheWriter)
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .doOnNext { progressBar.visibility = View.GONE }
                .subscribe({
                    textError.visibility = View.GONE
                    textTryAgain.visibility = View.GONE
                    onStoreLoaded(it)
                }, {
                    if (adapter == null) {
                        if (adapter != null) {
                            adapter = null
                            recyclerView.adapter = null
                            storeData = null
                            ViewModelProviders.of(this).get(DataViewModel::class.java).data = null
                            bannerAdapter.items = emptyList()
                            viewPager.visibility = View.GONE
                            linePageIndicator.visibility = View.GONE
                        }
                        progressBar.visibility = View.GONE
                        textError.visibility = View.VISIBLE
                        textTryAgain.visibility = View.VISIBLE
                        textError.text = Errors.getThrowableMessage(it)
                        it.printDebug()
                        // Retry hides the error, shows the spinner again and repeats the whole
                        // request.
                        textTryAgain.setOnClickListener {
                            textError.visibility = View.GONE
                            textTryAgain.visibility = View.GONE
                            progressBar.visibility = View.VISIBLE
                            loadStore()
                        }
                    }
                })
    }

    /**
     * Requires storeData to be set. The ThemeLoader list is built only on the first call, from
     * entries of type paid whose ruPackage passes isSignatureValid with the fixed value below. The
     * price request then covers every non-empty inAppId.
     */
    fun loadPrices() {
        if (entries.isEmpty()) {
            storeData!!.entries
                    .filter {
                        it.type == "paid" &&
                                isSignatureValid(
                                        it.ruPackage,
                                        "EC8BF53C0FA457FA6C608804CF6439C75DD70336")
                    }
                    .forEach { entries.add(ThemeLoader(it)) }
        }
        // Entries whose inAppId is null or empty are left out of the sku list, but all entries are
        // still passed for matching.
        loadPricesForTheme(entries, storeData!!.entries.filter { it.inAppId?.isNotEmpty()
                ?: false }.map { it.inAppId!! }, storeData!!.entries, onPurchased = { item, isPremium ->
            purchaseStates[item.id] = "purchased"
            if (isPremium && item.inAppId != null) {
                purchasedSkus.add(item.inAppId)
            }
            sealAction?.invoke()
            sealAction = null
            adapter?.notifyItemChanged(storeData!!.entries.indexOf(item))
        }, setPrice = { item, prices, _, monetizationEntry ->
            purchaseStates[item.id] = prices?.displayPrice() ?: item.pricesFromSite.priceByLanguage().displayPrice()
            if (item.inAppId != null) {
                purchasedSkus.remove(item.inAppId)
            }
            sealAction?.invoke()
            sealAction = null
            adapter?.notifyItemChanged(storeData!!.entries.indexOf(item))
        }, googlePlayPurchaseChecker = googlePlayPurchaseChecker)
    }

    /**
     * The first call creates the adapter with stable ids (see getItemId); later calls re-bind
     * every row. Banner filtering is posted to the pager's queue, so it runs after the current
     * frame, while onLoadedAction runs synchronously at the end of this method.
     */
    fun updateAdapter() {
        if (adapter == null) {
            adapter = StoreAdapter()
            adapter!!.setHasStableIds(true)
            recyclerView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }

        viewPager.post {
            // A banner is hidden only when its name matches an entry of type for_paid_player and
            // the license is available. For example, a banner named after such an entry disappears
            // once the player is licensed, while banners without a matching entry are always kept.
            val itemBanners = storeData!!.banners.filter {
                val itemTheme = storeData!!.entries.firstOrNull { theme ->
                    theme.id == it.name
                }
                itemTheme == null || itemTheme.type != "for_paid_player" || !App.instance.license.isAvailable()
            }
            bannerAdapter.items = itemBanners
            bannerAdapter.notifyDataSetChanged()
            if (itemBanners.isEmpty()) {
                viewPager.visibility = View.GONE
                linePageIndicator.visibility = View.GONE
            } else {
                viewPager.visibility = View.VISIBLE

                // Jumping to the last page and then to the first, both without animation, leaves
                // the pager showing the first banner after its items change.
                viewPager.post {
                    viewPager.setCurrentItem(itemBanners.count() - 1, false)
                    viewPager.setCurrentItem(0, false)
                }
                viewPager.startAutoScroll()
            }
        }
        onLoadedAction?.invoke()
        onLoadedAction = null
    }

    /**
     * Does nothing before the first successful load. Otherwise it re-reads the cache and passes
     * the result to onStoreLoaded, and read errors are ignored.
     */
    @SuppressLint("CheckResult")
    fun reloadStore() {
        if (storeData == null) {
            return
        }

        Async.fromCallable(Callable { LandariaApi.readStoreCache() })
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    onStoreLoaded(it)
                }, {})
    }

    /**
     * Returns one shared stream for each entry id, so repeated binds of the same row subscribe to
     * the running download instead of starting a new one. doFinally sits before share, so it runs
     * once when the upstream completes, fails or is disposed after the last subscriber leaves, and
     * it removes the map entry so that a later call starts a fresh download.
     */
    fun getDownloadObservable(theme: StoreEntryData): Observable<Int> {
        var result = downloadObservables[theme.id]
        if (result == null) {
            result = apkUrlsHolder.apkUrlTask.downloadThemeFromUrl(theme.id)
                    .doFinally { downloadObservables.remove(theme.id) }
                    .io()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .share()
            downloadObservables[theme.id] = result
        }
        return result
    }

    /**
     * Modifies the given StoreData in place before storing it. The entry with id vk is removed
     * when no known plugin package is installed. An AllInclusive license replaces all banners with
     * a single banner that has no link. Otherwise, when the remote flag is set, a supporter banner
     * with a link and a list of languages is put in front.
     */
    fun onStoreLoaded(it: StoreData) {
        if (!PluginManager.hasKnownPackageInstalled()) {
            it.entries.firstOrNull { entry -> entry.id == "vk" }?.let { vkTheme ->
                it.entries.remove(vkTheme)
            }
        }

        val license = GooglePlayPurchaseChecker.playerLicense
        if (license == ResolvedLicense.AllInclusive) {
            it.banners.clear()
            it.banners.add(0, StoreLink("all_inclusive", LocalizedUrl("https://landaria.ru/img/banners_dialog/thank_you_banner.png", null), null))
        } else if (AppSettings.remoteConfig.getBoolean("in_app_purchase_donate")
                && license != ResolvedLicense.AllInclusive) {
            it.banners.add(0, StoreLink("all_inclusive", LocalizedUrl("https://landaria.ru/img/banners_dialog/supporter_pack_%s.jpg", listOf("en", "ru", "es")), "landaria://player/buy_all_inclusive"))
        }
        storeData = it
        (ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<StoreData>).data = it
        updateAdapter()
        // Prices are requested only while purchaseStates is still empty, so later reloads reuse
        // the states already known.
        if (purchaseStates.size == 0) {
            loadPrices()
        }
    }

    /**
     * Request code 270 is the one used in this class for every StoreEntryActivity launch. On an OK
     * result with data, while the store is loaded, the returned entry is marked as purchased, and
     * its sku is either recorded as a Google Play purchase or cleared from the checker, depending
     * on the returned flag.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (270 == requestCode) {
            if (resultCode == Activity.RESULT_OK && data != null && storeData != null) {
                val themeData = data.getParcelableExtra<StoreEntryData>("icon")
                if (data.getBooleanExtra("is_google_play_purchased", false)
                        && themeData.inAppId != null) {
                    purchasedSkus.add(themeData.inAppId!!)
                    googlePlayPurchaseChecker.markSkuPurchased(themeData.inAppId!!, true)
                } else {
                    googlePlayPurchaseChecker.clearSku(themeData.inAppId!!)
                    purchasedSkus.remove(themeData.inAppId!!)
                }
                purchaseStates[themeData.id] = "purchased"
            }

            // All rows are re-bound for any result with this code, including a cancelled one.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * When this activity is the root of its task, for example after being opened from a link,
     * going back opens MainActivity instead of leaving the app. The back arrow and the
     * theme_applied message use this method as well.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The window flags and background are set before super.onCreate and setContentView. Views must
     * be found before initBanners, which uses viewPager, linePageIndicator and recyclerView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var navHelper: NavBarHelper? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ResourceUtils.setLightStatusBar(false, this)
                }
                navHelper = NavBarHelper.create(this)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        window.setBackgroundDrawable(ColorDrawable(getColorCompat(R.color.window_background)))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        NavBarHelper.applyBackground(this, navHelper)
        navHelper?.addContent(findViewById(R.id.layoutActivity))
        findViewById<View>(R.id.back_arrow_container).setOnClickListener { onBackPressed() }

        recyclerView = findViewById(R.id.recyclerView)

        if (ResourceUtils.isLandscape() || ResourceUtils.isTablet()) {
            // A landscape extra-large tablet gets 3 columns, any other landscape screen or tablet
            // gets 2, and a phone in portrait gets a single list column; every layout uses -7dp
            // item spacing.
            val spanCount = if (ResourceUtils.isLandscape() && ResourceUtils.isXLargeTablet()) 3 else 2
            recyclerView.layoutManager = GridLayoutManager(this, spanCount)
            recyclerView.addItemDecoration(SpacingItemDecoration(-ResourceUtils.dpToPxInt(7), spanCount))
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.addItemDecoration(SpacingItemDecoration(-ResourceUtils.dpToPxInt(7), 1))
        }
        initGlobalReceiver()

        progressBar = findViewById(R.id.progressBar)
        textError = findViewById(R.id.textErrorTitle)
        textTryAgain = findViewById(R.id.textTryAgain)
        viewPager = findViewById(R.id.viewPager)
        linePageIndicator = findViewById(R.id.indicator)
        textError.visibility = View.GONE
        textTryAgain.visibility = View.GONE

        initBanners()

        val checker = GooglePlayPurchaseChecker.create(this)
        // Marks the premium sku as owned and copies the resolved license to App. The posted
        // message returns through onMessageReceiver and re-binds the rows so that licensed entries
        // unlock.
        checker.licenseResetEvent.observe(this, Observer<Unit> {
            AppLogger.debug("#Billing StoreActivity playerWasActivated")
            purchasedSkus.add("landaria_premium")
            val license = GooglePlayPurchaseChecker.playerLicense
            if (!license.isAvailable()) {
                throw IllegalStateException()
            }

            App.instance.license = license
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.license_resolved"))
        })
        // Removes the premium sku and sets the license code to 0.
        checker.purchaseEvent.observe(this, Observer { _ ->
            AppLogger.debug("#Billing StoreActivity playerWasDeactivated")
            purchasedSkus.remove("landaria_premium")
            googlePlayPurchaseChecker.setLicenseCode(0)
        })
        // Marks each sku's entry as purchased and re-binds its row.
        checker.unactivatedSkus.observe(this, Observer { skus ->
            skus?.forEach { themeSku ->
                AppLogger.debug("#Billing StoreActivity themeWasActivated")
                // A sku without a matching entry returns from the whole callback, so any later
                // skus in the same list are not processed.
                val theme = storeData?.entries?.firstOrNull { it.inAppId == themeSku } ?: return@Observer
                purchaseStates[theme.id] = "purchased"
                sealAction?.invoke()
                sealAction = null
                adapter?.notifyItemChanged(storeData!!.entries.indexOf(theme))
                purchasedSkus.add(themeSku)
            }
        })
        // Each pair holds a sku and an optional price. The theme sku also sets license code 1, and
        // the entry's row then shows its price with any sale applied, or the site price for the
        // current language when no price is given.
        checker.pendingPurchases.observe(this, Observer { purchases ->
            purchases?.forEach {
                val themeSku = it.first
                AppLogger.debug("#Billing StoreActivity themeWasDeactivated, sku = $themeSku")
                if (themeSku == GooglePlayPurchaseChecker.themeSku) {
                    googlePlayPurchaseChecker.setLicenseCode(1)
                }
                val price = it.second
                // As with unactivatedSkus, the first sku without a matching entry ends the
                // callback for the rest of the list.
                val theme = storeData?.entries?.firstOrNull { it.inAppId == themeSku } ?: return@Observer
                purchaseStates[theme.id] = price?.getPriceAndAddSaleIfNeed(theme.saleInApp)?.displayPrice()
                        ?: theme.pricesFromSite.priceByLanguage().displayPrice()
                sealAction?.invoke()
                sealAction = null
                adapter?.notifyItemChanged(storeData!!.entries.indexOf(theme))
                purchasedSkus.remove(themeSku)
            }
        })
        // Assigned before any path below can bind rows or call loadPrices, both of which use this
        // checker.
        googlePlayPurchaseChecker = checker
        // Data kept from a previous instance is shown at once and then refreshed from the network.
        // Without it, the cache is read first: on success it is shown before the network load, and
        // on failure the spinner is shown while the network load runs.
        storeData = ViewModelProviders.of(this).get(DataViewModel::class.java).data as StoreData?
        if (storeData == null) {
            Observable.fromCallable { LandariaApi.readStoreCache() }
                    .io()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({
                        onStoreLoaded(it)
                        loadStore()
                    }, {
                        progressBar.visibility = View.VISIBLE
                        loadStore()
                    })
        } else {
            updateAdapter()
            loadStore()
        }
        initPackageReceiver()

        EventBus.getDefault().register(this)

        // A view intent with data is treated as a deep link. Otherwise a non-empty theme_name
        // extra opens that entry, and it is applied unless theme_apply is false.
        if (intent != null) {
            if (intent.data != null && getIntent().action == Intent.ACTION_VIEW) {
                handleIntent(getIntent())
            } else {
                getIntent().getStringExtra("theme_name")?.let {
                    if (it.isNotEmpty()) {
                        openThemeAfterLoad(it, null,
                                getIntent().getBooleanExtra("theme_apply", true))
                    }
                }
            }
        }
    }

    /**
     * Unregisters both receivers and EventBus, all of which were registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiverPackage)
        EventBus.getDefault().unregister(this)

        unregisterReceiver(globalReceiver)
    }

    @Subscribe
    fun onMessageReceiver(event: BundleBuilder) {
        if (event.message == "io.landaria.player.action.license_resolved") {
            if (adapter != null) {
                updateAdapter()
            }
        } else if (event.message == "io.landaria.player.action.theme_applied") {
            this.onBackPressed()
        } else if (event.message == "io.landaria.player.action.vk_plugin_changed") {
            reloadStore()
        }
    }

    /**
     * If no entry has this id, nothing opens. With needApply the row's button is clicked (apply,
     * download or buy); otherwise the entry screen opens, given data as the activation code. While
     * the store is not loaded yet, only the most recent request is kept, and updateAdapter runs it
     * once the data arrives.
     */
    fun openThemeAfterLoad(name: String, data: String?, needApply: Boolean) {
        val openItem = OpenThemeItemAction(this, name, needApply, PostOpenItemAction(this), data)
        if (storeData != null) {
            openItem()
        } else {
            onLoadedAction = InvokeStartAction(openItem)
        }
    }

    /**
     * Only links with the landaria scheme and the player host are handled, and the first path
     * segment can be anything. For example, the segments store, item, abc, 42, apply open entry
     * abc with data 42 and apply it, while a link with only store and item opens nothing.
     */
    fun handleIntent(intent: Intent) {
        if (intent.data?.scheme == "landaria" && intent.data?.host == "player") {
            val paths = intent.data?.pathSegments
            if (paths?.getOrNull(1) == "item" && paths.size >= 3) {
                val name = paths[2]
                val discriminator = paths.getOrNull(3)
                openThemeAfterLoad(name, discriminator, paths.getOrNull(4) == "apply")
            }
            // The activity's intent is replaced by an empty one, so later getIntent calls in this
            // instance no longer see the link.
            setIntent(Intent())
        }
    }

    /**
     * Links delivered to an existing instance go through the same handling as in onCreate.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleIntent(it)
        }
    }

    /**
     * Every page uses the same side padding and decodes its image at the item size. The image
     * comes from the banner's own promo, or else from the promo of the entry whose id matches the
     * banner name, ignoring case; when neither exists, the URL is null.
     */
    inner class BannerAdapter(var items: List<StoreLink>, private val itemPadding: Int, private val itemWidth: Int, private val itemHeight: Int) : InfinitePagerAdapter() {

        override fun getViewForPosition(i: Int, convertView: View?, container: ViewGroup): View {
            // A recycled page view is reused, and only a missing one is inflated.
            var holder = convertView
            if (holder == null) {
                holder = layoutInflater.inflate(R.layout.item_banner_page, container, false)
            }
            val imageView = holder!!.findViewById<SimpleDraweeView>(R.id.imageIcon)
            holder.setPadding(itemPadding, 0, itemPadding, 0)
            val data = items[i]
            val issuePromo = data.promo ?: storeData!!.entries
                    .firstOrNull {
                        data.name.equals(it.id, ignoreCase = true)
                    }?.promo

            val finalUrl = issuePromo?.formatUrl(PrefFragment.getLanguageCode())

            CoverUtils.loadImage(finalUrl, imageView, ResizeOptions.forDimensions(itemWidth, itemHeight)!!)
            imageView.setOnClickListener {
                    // A banner without a link opens its matching entry, or the buy screen for a
                    // for_paid_player entry without a license; a banner with neither a link nor a
                    // matching entry does nothing when tapped.
                    if (data.link.isNullOrEmpty()) {
                        val theme = storeData!!.entries
                                .firstOrNull {
                                    data.name.equals(it.id, ignoreCase = true)
                                } ?: return@setOnClickListener

                        if (theme.type == "for_paid_player" && !App.instance.license.isAvailable()) {
                            startActivity(Intent(this@StoreActivity, BuyActivity::class.java)
                                    .putExtra("source", AnalyticsEvents.STORE))
                            return@setOnClickListener
                        }

                        startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                                .putExtra("icon", theme), 270)
                        return@setOnClickListener
                    }
                    StoreIntents.openUrl(this@StoreActivity, data.link, false)
                }
            return holder
        }

        /**
         * Counts only the real banners, not positions of the infinite pager.
         */
        override fun getRealCount(): Int {
            return items.size
        }
    }

    /**
     * Looks up each row's child views once per inflated row, so binding does not search the view
     * tree again.
     */
    class StoreEntryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val icon: SimpleDraweeView = itemView.findViewById(R.id.imageIcon)
        val title: TextView = itemView.findViewById(R.id.tv_name)
        val recyclerHorizontal: RecyclerView = itemView.findViewById(R.id.recyclerHorizontal)
        val category: TextView = itemView.findViewById(R.id.cat)
        val textBadge: TextView = itemView.findViewById(R.id.badge)
        val containerBadge: ViewGroup = itemView.findViewById(R.id.badge_container)
        val badgeIcon: SimpleDraweeView = itemView.findViewById(R.id.badge_icon)
        val textInstall: TextView = itemView.findViewById(R.id.install_text)
        val checkStoreItemContainer: View = itemView.findViewById(R.id.check_store_item_container)
        val price: TextView = itemView.findViewById(R.id.price)
        val secondaryText: TextView = itemView.findViewById(R.id.secondary_text)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val textProgressLeft: TextView = itemView.findViewById(R.id.text_progress_left)
        val textProgressRight: TextView = itemView.findViewById(R.id.text_progress_right)
        val entryContainer: View = itemView.findViewById(R.id.entry_container)
    }

    /**
     * All rows' screenshot lists share one RecycledViewPool, so screenshot views can move between
     * rows.
     */
    inner class StoreAdapter : RecyclerView.Adapter<StoreEntryHolder>() {
        private val recycledViewPool = RecyclerView.RecycledViewPool()
        val activity: StoreActivity get() = this@StoreActivity

        override fun getItemCount(): Int = storeData!!.entries.size

        /**
         * Stable ids come from the entry id's hash code, so an entry keeps its id when the list is
         * reloaded.
         */
        override fun getItemId(i: Int): Long = storeData!!.entries[i].id.hashCode().toLong()

        /**
         * Every branch sets or clears each optional view, because holders are recycled and would
         * otherwise show values from a previous entry.
         */
        override fun onBindViewHolder(viewHolder: StoreEntryHolder, position: Int) {
            val themeItem = storeData!!.entries[position]
            // The row view's tag holds its adapter position.
            viewHolder.itemView.tag = position
            // Long presses are consumed and do nothing.
            viewHolder.itemView.setOnLongClickListener { true }

            // Only the jfrost row shows the checkbox. It is checked with the dynamic label when
            // night-mode-based switching is on and no theme pick is needed, checked with the light
            // label when the current theme package is jblack, and unchecked otherwise. Tapping the
            // row opens PickThemeActivity, so the checkbox only reflects state.
            if (themeItem.id == "jfrost") {
                viewHolder.checkStoreItemContainer.visibility = View.VISIBLE
                viewHolder.checkStoreItemContainer.setOnClickListener {
                    startActivity(Intent(this@StoreActivity, PickThemeActivity::class.java))
                }
                val checkBox = viewHolder.checkStoreItemContainer.findViewById<CheckBox>(R.id.checkStoreItem)
                if (App.preferences.getBoolean("according_night_mode", false) && !PickThemeActivity.shouldShowPickTheme()) {
                    checkBox.isChecked = true
                    checkBox.setText(R.string.pick_theme_dynamic)
                } else if (App.preferences.getString("cur_theme_package_1", null) == "io.landaria.player.skin.jblack") {
                    checkBox.isChecked = true
                    checkBox.setText(R.string.light_theme)
                } else {
                    checkBox.isChecked = false
                    checkBox.setText(R.string.light_theme)
                }
            } else {
                viewHolder.checkStoreItemContainer.visibility = View.GONE
            }

            val language = PrefFragment.getLanguageCode()

            viewHolder.title.text = themeItem.name.extractRightLanguage(language)
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(themeItem.iconUrl))
                    .setResizeOptions(ResizeOptions.forSquareSize(resources.getDimensionPixelSize(R.dimen.banner_small_width_store)))
                    .build()
            // Passing the old controller lets Fresco reuse it when a recycled row is re-bound.
            val draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(viewHolder.icon.controller)
                    .setControllerListener(object : BaseControllerListener<ImageInfo>() {}).build()
            viewHolder.icon.controller = draweeController

            val screenshotHeight = resources.getDimensionPixelSize(R.dimen.store_width_screenshots)
            // Screenshot thumbnails are decoded at 0.564 of the screenshot height in width; for
            // example, a 400px height gives 225px by 400px.
            viewHolder.recyclerHorizontal.adapter = ScreenshotsAdapter(themeItem.screenshots.buildUrls(language), R.layout.store_horizontal_item,
                    themeItem.screenshots.buildSmallUrls(language), ResizeOptions.forDimensions((screenshotHeight * 0.5640f).toInt(), screenshotHeight)!!, ResourceUtils.dpToPxInt(7))

            val categoryContent: StoreCategory? = storeData!!.categories.firstOrNull {
                it.id == themeItem.categoryId
            }
            // A new outlined background in the category colour is built on each bind; without a
            // category, the text and background are cleared.
            if (categoryContent != null) {
                val color = Color.parseColor(categoryContent.color)
                viewHolder.category.text = categoryContent.name.extractRightLanguage(language)
                viewHolder.category.setTextColor(color)
                val categoryBackground = GradientDrawable()
                categoryBackground.setStroke(ResourceUtils.dpToPxInt(1), color)
                categoryBackground.setColor(Color.TRANSPARENT)
                categoryBackground.cornerRadius = ResourceUtils.dpToPx(8f)
                viewHolder.category.setBackgroundDrawable(categoryBackground)
            } else {
                viewHolder.category.text = null
                viewHolder.category.setBackgroundDrawable(null)
            }
            val itemBadge = storeData!!.badges.firstOrNull {
                it.id == themeItem.badgeId
            }

            // The badge is a rounded, filled background with an icon and a localized title, and it
            // is hidden when the entry has no matching badge.
            if (itemBadge != null) {
                viewHolder.textBadge.text = itemBadge.title.extractRightLanguage(language)
                val badgeBackground = GradientDrawable()
                badgeBackground.setColor(Color.parseColor(itemBadge.color))
                badgeBackground.cornerRadius = ResourceUtils.dpToPx(10f)
                viewHolder.badgeIcon.setImageURI(itemBadge.icon)
                viewHolder.containerBadge.setBackgroundDrawable(badgeBackground)
                viewHolder.containerBadge.visibility = View.VISIBLE
            } else {
                viewHolder.textBadge.text = null
                viewHolder.badgeIcon.setImageURI(null as String?)
                viewHolder.containerBadge.visibility = View.GONE
            }

            // A for_paid_player entry without a license opens the buy screen; any other entry
            // opens its detail screen with result code 270.
            viewHolder.entryContainer.setOnClickListener {
                if (themeItem.type == "for_paid_player" && !App.instance.license.isAvailable()) {
                    startActivity(Intent(this@StoreActivity, BuyActivity::class.java)
                            .putExtra("source", AnalyticsEvents.STORE))
                } else {
                    startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                            .putExtra("icon", themeItem), 270)
                }
            }

            // The row's install button: download, update, apply, applied, or the VK plugin switch.
            val canInstallState = InstallButtonBinder(this, viewHolder, categoryContent, themeItem)
            // The three helpers share this holder and entry. CheckInstallAndDownload is invoked
            // only in the branches below that allow installing.
            val downloadState = DownloadStarter(this, viewHolder, ProgressVisibilitySetter(viewHolder), themeItem, position, canInstallState)
            val checkInstallAndDownload = CheckInstallAndDownload(this, themeItem,
                    ButtonStateBinder(this, viewHolder, categoryContent, canInstallState, downloadState, themeItem, position),
                    viewHolder, canInstallState, downloadState)
            // free entries go straight to the install flow. A licensed for_paid_player entry first
            // makes sure the checker holds a license code, by marking the premium or all-inclusive
            // sku for an Unlocked or AllInclusive license, and then goes to the install flow. An
            // unlicensed one marks premium as not owned and shows a get-it button that opens the
            // buy screen.
            if (themeItem.type == "free") {
                checkInstallAndDownload()
            } else if (themeItem.type == "for_paid_player") {
                if (App.instance.license.isAvailable()) {
                    if (!GooglePlayPurchaseChecker.hasLicenseCode()) {
                        when (GooglePlayPurchaseChecker.playerLicense) {
                            ResolvedLicense.Unlocked -> googlePlayPurchaseChecker.markSkuPurchased("landaria_premium", true)
                            ResolvedLicense.AllInclusive -> googlePlayPurchaseChecker.markSkuPurchased("landaria_all_inclusive", true)
                            else -> {
                                // no-op
                            }
                        }
                    }
                    checkInstallAndDownload()
                } else {
                    googlePlayPurchaseChecker.markSkuPurchased("landaria_premium", false)
                    viewHolder.textInstall.setBackgroundResource(R.drawable.round_accent_background)
                    viewHolder.textInstall.setTextColor(getColorCompat(R.color.white))
                    viewHolder.textInstall.visibility = View.VISIBLE
                    viewHolder.textInstall.setText(R.string.get_it)
                    viewHolder.textInstall.setOnClickListener {
                        startActivity(Intent(this@StoreActivity, BuyActivity::class.java)
                                .putExtra("source", AnalyticsEvents.STORE))
                    }
                }
            } else if (themeItem.type == "paid") {
                viewHolder.textInstall.visibility = View.VISIBLE
                viewHolder.textInstall.setTextColor(getColorCompat(R.color.white))
                val savedPrice = purchaseStates[themeItem.id]
                if (savedPrice != null) {
                    if (savedPrice == "purchased") {
                        checkInstallAndDownload()
                    } else {
                        viewHolder.textInstall.setBackgroundResource(R.drawable.round_accent_background)
                        viewHolder.textInstall.text = ResourceUtils.getStringById(R.string.basket_buy) + " " + purchaseStates[themeItem.id]
                        viewHolder.textInstall.setOnClickListener {
                            startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                                    .putExtra("icon", themeItem), 270)
                        }
                    }
                } else {
                    viewHolder.textInstall.setBackgroundDrawable(createRoundedBackground(getColorCompat(R.color.viking),
                            resources.getDimension(R.dimen.store_button_radius)))
                    viewHolder.textInstall.setText(R.string.blank_dash)
                    viewHolder.textInstall.setTextColor(getColorCompat(R.color.black))
                    viewHolder.textInstall.setOnClickListener { }
                }
            } else {
                viewHolder.textInstall.visibility = View.GONE
            }
        }

        /**
         * The horizontal layout, fixed size and shared pool are set once per holder, not on each
         * bind.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): StoreEntryHolder {
            val storeItemBinding = layoutInflater.inflate(R.layout.item_store_entry, viewGroup, false)
            val holder = StoreEntryHolder(storeItemBinding)
            holder.recyclerHorizontal.layoutManager = LinearLayoutManager(this@StoreActivity, LinearLayoutManager.HORIZONTAL, false)
            holder.recyclerHorizontal.setHasFixedSize(true)
            holder.recyclerHorizontal.setRecycledViewPool(recycledViewPool)
            return holder
        }
    }

    companion object {
        fun isThemeFresh(packageName: String, versionCode: Int): Boolean {
            AppLogger.info("isThemeFresh versionCode = $versionCode, packageName = $packageName")
            // Version codes below 10000 are compared as they are. Larger codes first go through
            // dropFirst(versionCode, 3). Each known skin has its own minimum: for example,
            // material with code 37 counts as fresh and 36 asks for an update. Unknown packages
            // are always fresh.
            val preparedVersionCode = if (versionCode >= 10000) {
                dropFirst(versionCode, 3)
            } else {
                versionCode
            }
            AppLogger.info("isThemeFresh versionCodeAfterRemoval = $preparedVersionCode, packageName = $packageName")

            // A code below 10000 is used unchanged, so a negative code fails every known skin, and
            // jblack accepts any non-negative code.
            return when (packageName) {
                "io.landaria.player.skin.redline" -> preparedVersionCode >= 31
                "io.landaria.player.skin.flat" -> preparedVersionCode >= 13
                "io.landaria.player.skin.material" -> preparedVersionCode >= 37
                "io.landaria.player.skin.jblack" -> preparedVersionCode >= 0
                "io.landaria.player.skin.thegrand" -> preparedVersionCode >= 19
                "io.landaria.player.skin.exoblur" -> preparedVersionCode >= 26
                else -> true
            }
        }
    }
}
