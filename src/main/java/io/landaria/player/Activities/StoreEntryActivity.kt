/*
 * Shows one store entry (a theme or plugin) passed in the launching intent, and drives its
 * install, activate or buy button through the white and green card views. onCreate reads the
 * entry, fills text and screenshots, sets up purchase observers for paid entries, registers a
 * broadcast receiver and an EventBus subscriber, then calls invalidateButton. invalidateButton
 * picks a flow by item.type: refreshThemeState for install or activate, or price loading and
 * purchase checks for paid entries. A completed purchase arrives in onPremiumPurchased, which
 * marks the theme activated and runs refreshThemeState again. The header image is fetched with
 * Fresco on a background executor; its reference is stored and released under a lock on the
 * activity, and scrolling moves that image and the status bar shadow.
 */
package io.landaria.player.Activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.BuildConfig
import io.landaria.player.R
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.Price
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.getPriceAndAddSaleIfNeed
import io.landaria.player.Apis.models.priceByLanguage
import io.landaria.player.Dialogs.ActivationCodeDialog
import io.landaria.player.Dialogs.ActivationThemeDialog
import io.landaria.player.Datas.models.getBitmap
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.LicenseChecker
import io.landaria.player.Helpers.MultipleBroadcastReceiver
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Utils.BitmapBlur
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.startActivitySafe
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.isSignatureValid
import io.landaria.player.plugin.toggleVkPlugin

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Screen for a single store entry; the white card is the main action button, and its click
 * listener is replaced whenever the entry's state changes.
 */
class StoreEntryActivity : AbsBuyActivity() {

    lateinit var mainImageDarkLayer: View
    lateinit var behindImageDarkLayer: View
    lateinit var statusBarShadow: View
    /**
     * Pending Fresco request for the header image; closed in onDestroy.
     */
    private var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null
    /**
     * Decoded header image, written from the Fresco callback thread and closed in onDestroy, both
     * inside synchronized(this) so a late result cannot be stored after the reference has been
     * closed.
     */
    private var imageReference: CloseableReference<CloseableImage>? = null
    lateinit var toolbarTitle: View

    /**
     * Copied from toolbarHeight at the end of onCreate; scroll events before that see 0, and every
     * offset counts as past the border.
     */
    private var toolbarHeightPx = 0f

    /**
     * True once the entry is known to be bought or unlocked; decides whether loadSkin receives the
     * item's inAppId as its link. The pending-purchases observer and updateBuyState set it back to
     * false.
     */
    private var themeActivated: Boolean = false
    lateinit var item: StoreEntryData
        private set

    override fun onPurchaseClick() {
        val fragment = ActivationThemeDialog.newInstance(item)
        fragment.showDialog(supportFragmentManager, ActivationThemeDialog::class.java.simpleName)
    }

    /**
     * Read from remote config on every access, so a config refresh takes effect without restarting
     * the screen.
     */
    override val isInAppAvailable: Boolean
        get() = AppSettings.remoteConfig.getBoolean("in_app_purchase_donate_in_themes")

    /**
     * The non-null assertion throws for entries without an in-app id, so this may only be read for
     * entries that have one.
     */
    override val inAppId: String
        get() = item.inAppId!!

    private lateinit var globalReceiver: MultipleBroadcastReceiver

    /**
     * Example with border 100 and t = 40: shadowPart becomes 0.4, then 0.6 after inversion, so
     * offset = 100 * (0.6 - 1) = -40 and the shadow sits at 60 with alpha 0. At t = 80 the alpha
     * is (1 - 0.2 - 0.5) * 2 = 0.6, and at t >= 100 it is 1, so the shadow fades in over the
     * second half of the toolbar height.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Shift the header image, title and status bar shadow along with the scroll offset
        val border = toolbarHeightPx
        var offset = t.toFloat()
        var shadowPart = 1f
        if (offset >= border) {
            shadowPart = 1f
        } else if (offset <= 0) {
            shadowPart = 0f
        } else {
            shadowPart = offset / border
        }

        shadowPart = 1f - shadowPart
        // Posted rather than called directly, so the header view is set on a later pass of the
        // main thread's message loop; this runs on every scroll event.
        stickyScrollView.post { stickyScrollView.setHeaderView(R.id.toolbar) }
        offset = toolbarHeightPx * (shadowPart - 1f)
        mainImage.translationY = offset
        toolbarTitle.translationY = offset
        // Only the status bar shadow depends on API 21; the image and title move on every version.
        if (Build.VERSION.SDK_INT >= 21) {
            statusBarShadow.translationY = offset + toolbarHeightPx

            var alpha = 1f - shadowPart - 0.5f
            if (alpha < 0) {
                alpha = 0f
            } else {
                alpha = alpha * 2f
            }

            statusBarShadow.alpha = alpha
        }
    }

    override fun onWhiteCardAction() {
        // Opens the store page through a referrer URL; the same target is bound to the white card
        // in updateBuyState.
        val intent = StoreIntents.createViewIntent(CommonReceiver.buildReferrerUrl("store.example/themes"))
        startActivitySafe(intent)
    }

    /**
     * Status bar height plus toolbar height, computed once on first access, after resources are
     * available.
     */
    private val toolbarHeight: Int by lazy {
        AbsMainActivity.getStatusBarHeight(resources) + resources.getDimensionPixelSize(R.dimen.simple_toolbar_height)
    }

    /**
     * Set only in the paid flow when the package signature matches; broadcast intents are
     * forwarded to it, and they are ignored while it is null.
     */
    var themeInstaller: ThemeLoader? = null
        private set

    /**
     * Last non-null monetization data given to updateBuyState; the pending-purchases observer
     * passes it back in, so a null argument keeps the earlier value.
     */
    private var apkInfo: MonetizationData? = null

    fun setImageReference(imageReference: CloseableReference<CloseableImage>?) {
        this.imageReference = imageReference
    }

    protected fun subscribeToBroadcasts(broadcastReceiver: MultipleBroadcastReceiver) {
        // Every intent with one of the license checker's actions goes to the current
        // themeInstaller; onCreate calls this before registerReceiver uses the receiver's filter.
        broadcastReceiver.addReceiver({ intent -> themeInstaller?.handleActivityResult(intent) }, *LicenseChecker.receiverActions())
    }

    /**
     * Installed themes go straight to the activate/current state; otherwise the card shows a
     * download label and the download flow is bound to it.
     */
    fun refreshThemeState() {
        if (StoreEntryData.isThemeInstalled(item.packageNames, item.id)) {
            onItemInstalledAndAvailable()
        } else {
            showStatus(true, R.string.theme_download)
            showDownloadState(this::downloadState, this::onItemInstalledAndAvailable)
        }
    }

    /**
     * Clearing the listener first stops repeated taps from starting another download while this
     * one runs.
     */
    fun downloadState(onItemInstalledAndAvailable: () -> Unit) {
        showStatus(false, R.string.theme_downloading)

        whiteCard.setOnClickListener(null)

        // The download stream is tied to ON_DESTROY, so it is cut off when the screen is
        // destroyed.
        val downloadThemeFromUrl = apkUrlsHolder.apkUrlTask.downloadThemeFromUrl(item.id)
        downloadThemeFromUrl.subscribeOnAndObserveMain()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe(
                        { },
                        {
                            it.printDebug()
                            // On error the message is toasted and invalidateButton rebuilds the
                            // button from the current state, which puts back a click listener.
                            Errors.toastErrorHandler(it)
                            invalidateButton()
                        },
                        {
                            // ON_DESTROY also completes the stream; an unfinished download is not applied.
                            if (isDestroyed()) return@subscribe
                            onItemInstalledAndAvailable()
                            // onItemInstalledAndAvailable has just bound the activate action, so
                            // this simulated click applies the theme right after the download
                            // finishes.
                            whiteCard.performClick()
                        }
                )

    }

    override fun onStickyShown() {
        // imageReference stays null until the promo image has loaded; setImageBg calls this again
        // after loading when the view is sticky.
        if (imageReference != null) {
            val dimension = resources.getDimension(R.dimen.theme_behind_height)
            val image = imageReference!!.getBitmap()
            val width = image.width
            // Crops the top of the header bitmap in proportion to the behind view's height; for
            // example, an image height of 1000, a dimension of 200 and an availableHeight of 500
            // give a behindHeight of 400.
            val behindHeight = (image.height * dimension / availableHeight).toInt()
            val behindBitmap = Bitmap.createBitmap(image, 0, 0, width, behindHeight)

            behindImage.setImageBitmap(behindBitmap)
        }
    }

    /**
     * Takes its callbacks as parameters; refreshThemeState and onItemInstalledAndAvailable pass
     * downloadState and onItemInstalledAndAvailable.
     */
    fun showDownloadState(
            downloadState: (() -> Unit) -> Unit,
            onItemInstalledAndAvailable: () -> Unit) {
        hideWhiteCardSale()

        whiteCard.setOnClickListener {
            // Only the themes category downloads in-app; other entries open their downloadUrl in
            // an external app, and nothing happens when that URL is null or empty.
            if (item.categoryId == "themes") {
                downloadState(onItemInstalledAndAvailable)
            } else {
                val downloadUrl = item.downloadUrl
                if (!downloadUrl.isNullOrEmpty()) {
                    try {
                        startActivity(StoreIntents.createViewIntent(item.downloadUrl!!))
                    } catch (e: ActivityNotFoundException) {
                        // A missing handler for the URL is only logged, and the card stays as it
                        // was.
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Binds the card once the entry is present: themes get update, current or activate states, the
     * vk plugin gets a toggle, and any other entry is shown as current.
     */
    fun onItemInstalledAndAvailable() {
        hideWhiteCardSale()
        if (item.categoryId == "themes") {
            // Passed to checkNeedUpdate as a callback and also called directly when that check
            // returns true, so both paths show the same download state.
            fun updateState() {
                showStatus(true, R.string.theme_uninstall)
                showDownloadState(this::downloadState, this::onItemInstalledAndAvailable)
            }

            if (apkUrlsHolder.checkNeedUpdate(item, this, ::updateState)) {
                updateState()
            } else if (item.isCurrentTheme) {
                showStatus(false, R.string.theme_is_current)
                whiteCard.setOnClickListener(null)
            } else {
                showStatus(true, R.string.theme_activate)
                whiteCard.setOnClickListener {
                    if (item.packageNames.isNotEmpty()) {
                        // The first installed package name wins; if none is installed, the
                        // downloaded data file is tried, and if that is missing too,
                        // invalidateButton evaluates the state again.
                        val packageNames = item.packageNames.firstOrNull { PackageUtils.isInstalled(this, it) }
                        if (packageNames != null) {
                            App.instance.loadSkin(null, packageNames, true, link = if (themeActivated) item.inAppId else null)
                            // This activity's own onMessageReceiver finishes the screen when it
                            // receives this event, so the status updates below apply only until it
                            // closes.
                            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
                            showStatus(false, R.string.theme_is_current)
                            whiteCard.setOnClickListener(null)
                            return@setOnClickListener
                        }

                        val dataFile = item.dataFile
                        if (dataFile.exists()) {
                            App.instance.loadSkin(dataFile, item.packageNames.first(), true, link = if (themeActivated) item.inAppId else null)
                            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
                            showStatus(false, R.string.theme_is_current)
                            whiteCard.setOnClickListener(null)
                            return@setOnClickListener
                        }
                        invalidateButton()
                    } else {
                        // An entry with no package names is a built-in theme, applied through its
                        // themeRes.
                        val themeRes = item.themeRes
                        App.instance.loadDefaultTheme(themeRes)
                        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.theme_applied"))
                        showStatus(false, R.string.theme_is_current)
                        whiteCard.setOnClickListener(null)
                    }
                }
            }
        } else if (item.id == "vk") {
            // The label reads "turn on" only outside Google Play builds and only while the
            // vk_hidden preference is set; in every other case it reads "turn off".
            if (!BuildConfig.GOOGLE_PLAY_VERSION && App.preferences.getBoolean("vk_hidden", false)) {
                showStatus(false, R.string.turn_on)
            } else {
                showStatus(false, R.string.turn_off)
            }

            whiteCard.setOnClickListener { toggleVkPlugin() }

        } else {
            showStatus(false, R.string.theme_is_current)
            whiteCard.setOnClickListener(null)
        }
    }

    /**
     * Both branches show the white card, and only the non-buy case applies its extra style. The
     * price views are then hidden and a single centered label is shown, which layoutViews undoes.
     */
    fun showStatus(showBuy: Boolean, textRes: Int) {
        if (showBuy) {
            showWhiteCard()
        } else {
            showWhiteCard()
            applyWhiteCardStyle()
        }
        findViewById<View>(R.id.whiteCardForeverTextView).visibility = View.GONE
        findViewById<View>(R.id.stellioruTextView).visibility = View.GONE
        whiteCardOnceTextViewNoPrice.visibility = View.VISIBLE
        whiteCardOnceTextViewNoPrice.setText(textRes)
        whiteCardPriceTextView.visibility = View.GONE
        whiteCardOnceTextView.visibility = View.GONE
        whiteCardOnceTextViewNoPrice.gravity = Gravity.CENTER
    }

    override fun relocateFooter() {
        super.relocateFooter()
        // Removes the title background and shows the dark layer behind the image, because the
        // footer now takes a different place in the layout.
        toolbarTitle.setBackgroundResource(0)
        behindImageDarkLayer.visibility = View.VISIBLE

        ViewUtils.setMargins(mainImage, top = 0)
    }

    override fun onPremiumPurchased(clickBuy: Boolean, googlePlayPurchased: Boolean) {
        val resultIntent = Intent()
        // The item goes back under the same "icon" key that onCreate reads, with a flag for
        // whether Google Play made the purchase.
        setResult(Activity.RESULT_OK, resultIntent.putExtra("icon", item).putExtra("is_google_play_purchased", googlePlayPurchased))
        // The saved theme SKU is cleared only when the purchase did not come through Google Play
        // and the item's SKU is that saved one.
        if (!googlePlayPurchased && item.inAppId == GooglePlayPurchaseChecker.themeSku) {
            GooglePlayPurchaseChecker.saveThemeSku(null)
        }
        paymentMethodsDivider.visibility = View.GONE
        paymentMethods.visibility = View.GONE
        themeActivated = true
        refreshThemeState()

        if (clickBuy) {
            // чтобы выбрать или установить тему
            whiteCard.performClick()
        }
    }

    /**
     * Undoes showStatus: it shows the price and labels again, right-aligns the label and resets
     * the card padding for the price layout.
     */
    fun layoutViews() {
        whiteCardOnceTextView.visibility = View.VISIBLE
        whiteCardPriceTextView.visibility = View.VISIBLE
        whiteCardForeverTextView.visibility = View.VISIBLE
        findViewById<View>(R.id.stellioruTextView).visibility = View.VISIBLE
        whiteCardOnceTextViewNoPrice.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        ViewUtils.setPadding(whiteCardOnceTextViewNoPrice, 0)
        whiteCard.setPadding(resources.getDimensionPixelSize(R.dimen.theme_price_margin), 0, resources.getDimensionPixelSize(R.dimen.theme_price_margin), 0)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Obtained before super.onCreate and setContentView; its background and content are
        // applied only after the layout is set.
        val navBarHelper: NavBarHelper? = NavBarHelper.create(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_store_entry)

        NavBarHelper.applyBackground(this, navBarHelper)

        navBarHelper?.addContent(findViewById<View>(R.id.mainLayout))

        val locale = PrefFragment.getLanguageCode()

        // item is lateinit, so any code that reads it before this line throws.
        item = intent.getParcelableExtra<StoreEntryData>("icon")

        toolbarTitle = findViewById(R.id.toolbarTitle)
        (findViewById<View>(R.id.toolbarTextTitle) as TextView).text = item.name.extractRightLanguage(locale)
        mainImageDarkLayer = findViewById(R.id.mainImageDarkLayer)
        behindImageDarkLayer = findViewById(R.id.behindImageDarkLayer)
        statusBarShadow = findViewById(R.id.statusBarShadow)

        initViews()

        paymentMethods.visibility = View.GONE
        paymentMethodsDivider.visibility = View.GONE

        globalReceiver = MultipleBroadcastReceiver()
        subscribeToBroadcasts(globalReceiver)
        registerReceiver(globalReceiver, globalReceiver.filter)

        val screenshotHeight = resources.getDimensionPixelSize(R.dimen.big_image_heigth)
        val screenshots = item.screenshots
        // The screenshot width is 0.5625 of its height; for example, a height of 640 px gives a
        // width of 360.
        val preferredWidth = (screenshotHeight * 0.5625f).toInt()

        initRecyclerView(screenshots, R.layout.list_item_screenshot, ResourceUtils.dpToPxInt(22), ResizeOptions.forDimensions(preferredWidth, screenshotHeight)!!, true)
        if (item.shortDescription != null) {
            ((findViewById<View>(R.id.shortDescription)) as TextView).text = item.shortDescription?.let { it.extractRightLanguage(locale) }
        } else {
            findViewById<View>(R.id.shortDescription).visibility = View.GONE
        }

        if (item.fullDescription != null) {
            ((findViewById<View>(R.id.textDescription)) as TextView).text = Html.fromHtml(
                    item.fullDescription?.let { it.extractRightLanguage(locale) })
        } else {
            findViewById<View>(R.id.textDescription).visibility = View.GONE
            findViewById<View>(R.id.dividerDescription).visibility = View.GONE
        }

        // Only paid entries observe SKU state; other entries hide the code and FAQ views and add a
        // top margin instead.
        if (item.type == "paid") {
            setupFaqText()
            purchaseChecker = GooglePlayPurchaseChecker.createInstance(this, PurchaseCallback())
            purchaseChecker!!.unactivatedSkus.observe(this, Observer { skus ->
                if (skus != null) {
                    // If this item's SKU is among the unactivated ones, it counts as bought and
                    // the state is rebuilt.
                    if (skus.contains(item.inAppId!!)) {
                        themeActivated = true
                        AppLogger.debug("#Billing StoreEntryActivity themeWasActivated")
                        refreshThemeState()
                    }
                }
            })


            // Every emission resets themeActivated, even a null list, and only an entry for this
            // item's SKU switches the screen back to buying.
            purchaseChecker!!.pendingPurchases.observe(this, Observer { list ->
                themeActivated = false

                if (list != null) {
                    val sku = list.firstOrNull { it.first == item.inAppId }
                    if (sku != null) {
                        AppLogger.debug("#Billing StoreEntryActivity themeWasDeactivated")
                        if (sku.first == GooglePlayPurchaseChecker.themeSku) {
                            purchaseChecker!!.showStoreDialog(1)
                        }

                        // Uses the store's price with any sale applied when it exists, and the
                        // site's localized price otherwise.
                        val price = sku.second?.getPriceAndAddSaleIfNeed(item.saleInApp) ?: item.pricesFromSite.priceByLanguage()

                        updateBuyState(apkInfo, price)
                    }
                }
            })
        } else {
            // For this single package, a purchase event closes the screen through onBackPressed.
            if (item.packageNames.firstOrNull() == "io.landaria.player.skin.redline") {
                purchaseChecker = GooglePlayPurchaseChecker.createInstance(this, PurchaseCallback())
                purchaseChecker!!.purchaseEvent.observe(this, Observer {
                    AppLogger.debug("#Billing BuyActivity playerWasDeactivated")
                    onBackPressed()
                })
            }
            findViewById<TextView>(R.id.enterCode).visibility = View.GONE
            findViewById<TextView>(R.id.faq).visibility = View.GONE
            ViewUtils.addTopMargin(findViewById<View>(R.id.mainContainer), resources.getDimensionPixelSize(R.dimen.theme_uninstall_margin))
        }

        invalidateButton()
        // The header height is a fixed fraction of screen width; for example, a width of 1080 px
        // gives about 528.4.
        availableHeight = ResourceUtils.getScreenWidth(windowManager).toDouble() * 0.4893

        // Landscape phones skip the resize, and their header is blurred later in setImageBg.
        if (!ResourceUtils.isLandscape() || ResourceUtils.isTablet()) {
            recalculateImageHeight({ }, toolbarHeight)
            ViewUtils.setHeight(mainImageDarkLayer, availableHeight.toInt())
        }

        // Posted so it runs after layout; it also reads availableHeight, which is set just above.
        mainImage.post(this::setImageBg)

        stickyScrollView.isSaveEnabled = false

        behindImageDarkLayer.isSaveEnabled = false

        val code = intent.getStringExtra("code")
        // A code passed in the intent opens the activation dialog with that code filled in.
        if (!code.isNullOrEmpty()) {
            val fragment = ActivationThemeDialog.newInstance(item, code!!)
            fragment.showDialog(supportFragmentManager, ActivationCodeDialog::class.java.simpleName)
        }

        // Set last, so scroll callbacks during setup see a height of 0.
        toolbarHeightPx = toolbarHeight.toFloat()

        EventBus.getDefault().register(this)

        App.analyticManager.sendEvent("theme_page_view") {
            it.putString("theme_name", AppSettings.getThemeName(item.packageNames.firstOrNull(), item.themeRes))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The views stop holding the header bitmaps before the references behind them are closed.
        behindImage.setImageDrawable(null)
        mainImage.setImageDrawable(null)
        imageDataSource?.close()
        // Uses the same lock as the image callback, so a result that arrives during teardown is
        // either closed here or closed by the callback.
        synchronized(this) {
            imageReference?.close()
        }
        EventBus.getDefault().unregister(this)

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(globalReceiver)
    }

    @Subscribe
    fun onMessageReceiver(msg: BundleBuilder) {
        // Any theme_applied event closes this screen, including one this activity posted itself; a
        // vk plugin change rebuilds the button.
        if (msg.message == "io.landaria.player.action.theme_applied")
            finish()
        else if (msg.message == "io.landaria.player.action.vk_plugin_changed")
            invalidateButton()
    }

    /**
     * Holds the download task and the update check shared by the download and activation flows.
     */
    private val apkUrlsHolder = ApkUrlsHolder()

    // Loads the promo image and cross-fades it into the header
    fun setImageBg() {
        val imagePipeline = Fresco.getImagePipeline()
        val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.promo.formatUrl(PrefFragment.getLanguageCode())))
        imageRequestBuilder.setResizeOptions(ResizeOptions.forDimensions(ResourceUtils.getScreenWidth(windowManager),
                availableHeight.toInt()))
        // Requested at screen width by availableHeight; the subscriber below runs on the AsyncTask
        // thread pool, not on the main thread.
        val dataSource = imagePipeline.fetchDecodedImage(imageRequestBuilder.build(), null)
        imageDataSource = dataSource
        dataSource.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            override fun onFailureImpl(bitmapReferenceDataSource: DataSource<CloseableReference<CloseableImage>>) {

            }

            override fun onNewResultImpl(bitmapReferenceDataSource: DataSource<CloseableReference<CloseableImage>>) {
                // Intermediate results are ignored; only the finished result is used.
                if (bitmapReferenceDataSource.isFinished) {
                    val image = bitmapReferenceDataSource.result
                    synchronized(this@StoreEntryActivity) {
                    if (isDestroyedOrFinishing) {
                        // The screen is going away, so the reference is closed here rather than
                        // kept, and it is never stored.
                        image?.close()
                    } else if (image != null) {
                        // Stored for onStickyShown and closed later in onDestroy.
                        setImageReference(image)
                        mainImage.post {
                            val bitmap: Bitmap
                            // Landscape phones get a blurred image with radius 16; every other
                            // case uses the bitmap as it is.
                            if (ResourceUtils.isLandscape() && !ResourceUtils.isTablet()) {
                                bitmap = BitmapBlur.blur(image.getBitmap(), 16)
                            } else {
                                bitmap = image.getBitmap()
                            }
                            // Cross-fades over 300 ms from whatever drawable the view shows now to
                            // the new bitmap.
                            val drawables = arrayOf<Drawable>(mainImage.getDrawable(), BitmapDrawable(resources, bitmap))
                            val transitionDrawable = TransitionDrawable(drawables)
                            transitionDrawable.isCrossFadeEnabled = true
                            mainImage.setImageDrawable(transitionDrawable)
                            transitionDrawable.startTransition(300)

                            if (isSticky) {
                                onStickyShown()
                            }
                        }
                    }
                    }
                }
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onBackPressed() {
        // On leaving, the item's SKU is passed to activateSku, when a purchase checker exists.
        if (item.inAppId != null) {
            purchaseChecker?.activateSku(item.inAppId!!)
        }
        super.onBackPressed()
    }

    /**
     * Clears the saved theme SKU, then runs the same path as a completed purchase.
     */
    fun resetTheme() {
        GooglePlayPurchaseChecker.saveThemeSku(null)
        onPremiumPurchased()
    }

    /**
     * free and for_paid_player entries go straight to the install/activate state; paid entries
     * load prices and run purchase checks; any other type hides both cards and the "or" divider.
     */
    fun invalidateButton() {
        when (item.type) {
            "free", "for_paid_player" -> {
                refreshThemeState()
            }
            "paid" -> {
                loadPrice { item.pricesFromSite.priceByLanguage() }

                // When the site check succeeds, the purchase checker is disposed and the entry is
                // treated as bought without a Google Play flag.
                checkSite(item, {
                    purchaseChecker?.destroy()
                    purchaseChecker = null
                    onPremiumPurchased(false)
                }, { })

                // The installer is built only when the package signature matches the fixed
                // fingerprint. It is created once and reused, but its callbacks are set again on
                // each call, and a mismatch drops it.
                if (isSignatureValid(item.ruPackage, "EC8BF53C0FA457FA6C608804CF6439C75DD70336")) {
                    if (themeInstaller == null) {
                        themeInstaller = ThemeLoader(item)
                    }

                    themeInstaller?.setCallbacks({
                        purchaseChecker?.destroy()
                        purchaseChecker = null
                        onPremiumPurchased(googlePlayPurchased = true)
                    }, { })

                } else {
                    themeInstaller = null
                }

            }
            else -> {
                relocateFooter()
                whiteCard.visibility = View.GONE
                greenCard.visibility = View.GONE

                findViewById<View>(R.id.or).visibility = View.GONE
            }
        }
    }

    /**
     * Puts the screen back into the not-bought state: it tracks the SKU, clears themeActivated,
     * resets the result to canceled and binds the price cards.
     */
    private fun updateBuyState(monetizationData: MonetizationData?, inUsePrice: Price?) {
        if (monetizationData != null) {
            this.apkInfo = monetizationData
        }

        val inAppId = item.inAppId
        // Requires a non-null inAppId and an existing purchaseChecker; both assertions throw
        // otherwise.
        purchaseChecker!!.trackSku(inAppId!!, false)
        themeActivated = false
        setResult(Activity.RESULT_CANCELED)

        // Non-Google-Play builds, and monetization data that turns off in-app purchase, use the
        // white card; otherwise the green card is shown and the payment section hidden.
        if (!BuildConfig.GOOGLE_PLAY_VERSION) {
            showWhiteCard()
        } else if (monetizationData != null && !monetizationData.getShowBuyInApp()) {
            showWhiteCard()
        } else {
            findViewById<View>(R.id.greenCard).visibility = View.VISIBLE
            hidePaymentSection()
        }

        layoutViews()

        // A store price goes on the green card; without one, the localized site price goes on the
        // white card.
        if (inUsePrice != null) {
            bindGreenCardPrice(inUsePrice)
        } else {
            bindWhiteCardPrice(item.pricesFromSite.priceByLanguage())
        }

        whiteCard.setOnClickListener {
            val intent = StoreIntents.createViewIntent(CommonReceiver.buildReferrerUrl("store.example/themes"))
            startActivitySafe(intent)
        }

        // Starts the Google Play purchase for the id captured above.
        greenCard.setOnClickListener { purchaseChecker!!.purchase(inAppId) }
    }
}
