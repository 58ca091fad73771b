package io.landaria.player.Activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import com.facebook.imagepipeline.common.ResizeOptions
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.R
import io.landaria.player.Apis.models.LocalizedScreenshots
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.Price
import io.landaria.player.Apis.models.priceByLanguage
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.enums.isAvailable
import io.landaria.player.Dialogs.ActivationCodeDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.NavBarHelper
import io.landaria.player.MainActivity
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StoreIntents
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.plugin.toggleLicenseDebug
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BuyActivity : AbsBuyActivity() {

    private lateinit var analyticSource: String

    override val inAppId = "landaria_premium"
    override val isInAppAvailable: Boolean
    get() = AppSettings.remoteConfig.getBoolean("in_app_purchase_donate")

    override fun onCreate(savedInstanceState: Bundle?) {
        val navBarHelper = NavBarHelper.create(this)
        super.onCreate(savedInstanceState)
        // A VIEW deep link carries no "source" extra, so it gets the default source. Any other
        // launch must supply "source", or the !! throws here.
        analyticSource = if (intent.action == Intent.ACTION_VIEW) {
            AnalyticsEvents.defaultSource()
        } 
        else intent.getStringExtra("source")!!
        App.analyticManager.sendEvent(AnalyticsEvents.buyScreenOpened()) { it.putString("dialogShowSource", analyticSource)}

        // The layout must be inflated before the nav bar helper can look up buyCardsContainer.
        setContentView(R.layout.activity_buy)
        NavBarHelper.applyBackground(this, navBarHelper)
        navBarHelper?.addContent(findViewById<View>(R.id.buyCardsContainer))
        initViews()


        setupFaqText()

        findViewById<ImageView>(R.id.adBlock).setColorFilter(0xFF969696.toInt())

        val maxSize = resources.getDimensionPixelSize(R.dimen.screenshot_max_size)
        val screenshots = LocalizedScreenshots(redlineUrlFormat, listOf("en", "ru"), 7, redlineFullUrlFormat)
        val spacing = resources.getDimensionPixelSize(R.dimen.screenshot_margin) + resources.getDimensionPixelSize(R.dimen.screenshot_spacing)
        // Each thumbnail is maxSize tall and 81.7% as wide. For example, maxSize 500 gives 408 x
        // 500, because 408.5 is truncated.
        val imageRatio = ResizeOptions.forDimensions((maxSize * 0.817f).toInt(), maxSize)!!
        initRecyclerView(screenshots, R.layout.simple_image_view, spacing, imageRatio)

        val screenshots2 = LocalizedScreenshots(jfrostUrlFormat, listOf("en", "ru"), 7, jfrostUrlFormat)
        val spacing2 = resources.getDimensionPixelSize(R.dimen.screenshot_margin) + resources.getDimensionPixelSize(R.dimen.screenshot_spacing)
        val imageRatio2 = ResizeOptions.forDimensions((maxSize * 0.817f).toInt(), maxSize)!!
        initRecyclerView(screenshots2, R.layout.simple_image_view, spacing2, imageRatio2, true, R.id.jfrostScreenshots)

        // Registration comes before the checker is created, so a license_resolved post triggered
        // through the checker's observer can reach onMessageReceiver.
        EventBus.getDefault().register(this)
        purchaseChecker = GooglePlayPurchaseChecker.createInstance(this,
                PurchaseCallback())

        purchaseChecker!!.licenseResetEvent.observe(this, PlayerActivatedObserver)

        loadPrice(PriceSelector::selectPrice)

        // In portrait only, this shows the background and stores in availableHeight the height the
        // bitmap takes at the view's width. onStickyShown reuses that value.
        if (!ResourceUtils.isLandscape())
            recalculateImageHeight({
                val bitmap = BitmapFactory.decodeResource(resources,
                        R.drawable.background)
                setImageBitmap(bitmap)
                availableHeight = scaleByRatio(width, bitmap.height, bitmap.width)
            })

        greenCard.toggleLicenseDebug()
        whiteCard.toggleLicenseDebug()

        handleIntent(intent)
    }

    /**
     * Scales a height to a new width while keeping the aspect ratio. For example, a source of 800
     * high and 1600 wide shown 1080 wide gives 540.0.
     */
    private fun scaleByRatio(width: Int, sourceHeight: Int, sourceWidth: Int): Double {
        return sourceHeight.toDouble() * 1.0 / sourceWidth.toDouble() * width.toDouble()
    }

    override fun onStickyShown() {
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.background)
        // A value below 1 means availableHeight was never computed, for example in landscape. It
        // is then computed from the current width of mainImage.
        if (availableHeight < 1) {
            val view = findViewById<View>(R.id.mainImage)
            availableHeight = scaleByRatio(view.width, bitmap.height, bitmap.width)
        }
        val toolbarHeight = resources.getDimension(R.dimen.toolbar_height)
        // Crops the top strip of the background that matches the toolbar height at display scale.
        // For example, a bitmap 800 high, a toolbar of 56 px and availableHeight 540 give 82.96,
        // so 82 rows are kept.
        val miniImageHeight = (bitmap.height * toolbarHeight).toDouble() / availableHeight
        val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, miniImageHeight.toInt())
        behindImage.setImageBitmap(newBitmap)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onMessageReceiver(event: BundleBuilder) {
        // Only the license_resolved message closes the screen. Every other message is ignored.
        if (event.message == "io.landaria.player.action.license_resolved")
            finish()
    }

    /**
     * A stateless singleton observer. It throws if the checker's license is not available when
     * activation is reported.
     */
    private object PlayerActivatedObserver: Observer<Unit> {
        override fun onChanged(value: Unit?) {
            AppLogger.debug("#Billing BuyActivity playerWasActivated")
            val license = GooglePlayPurchaseChecker.playerLicense
            if (!license.isAvailable()) throw IllegalStateException()
            App.instance.license = license
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.license_resolved"))
        }
    }

    private object PriceSelector {
        fun selectPrice(it: MonetizationData?): Price? {
            // Returns null when there is no monetization data or no site prices, and passes that
            // null on to showPriceCards.
            return it?.pricesFromSite?.priceByLanguage()
        }
    }

    override fun showPriceCards(price: Price?) {
        super.showPriceCards(price)
    }

    override fun onPurchaseClick() {
        val dialog = ActivationCodeDialog.newInstance(analyticSource)
        dialog.showDialog(supportFragmentManager, ActivationCodeDialog::class.java.simpleName)
        sendAnalyticOpenActivationCodeDialog(analyticSource, this@BuyActivity.packageName)
    }

    override fun onWhiteCardAction() {
        onClickStellioruForPurchase(this, analyticSource, "player.example/buy")
    }

    /**
     * Both flags are ignored, so every purchase takes the same action.
     */
    override fun onPremiumPurchased(skipAutoNavigate: Boolean, playerLifetimeBought: Boolean) {
        onPremiumPurchasedAction()
    }

    override fun purchaseProduct(inAppId: String) {
        super.purchaseProduct(inAppId)
        App.analyticManager.sendEvent(AnalyticsEvents.purchaseStarted()) { it.putString("dialogShowSource", analyticSource) }
    }

    override fun onBackPressed() {
        // When the screen is the task's only activity, as after a deep link, Back opens
        // MainActivity instead of leaving the app.
        if (isTaskRoot) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }
        else
            super.onBackPressed()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW && intent.data?.scheme == "landaria" && intent.data?.host == "player") {
            val paths = intent.data?.pathSegments
            val modifierCode = paths?.getOrNull(1)
            if (paths?.getOrNull(0) == "buy_in_app" && !modifierCode.isNullOrEmpty()) {
                val dialog = ActivationCodeDialog.newInstance(analyticSource, modifierCode)
                dialog.showDialog(supportFragmentManager, ActivationCodeDialog::class.java.simpleName)
                sendAnalyticOpenActivationCodeDialog(analyticSource, this@BuyActivity.packageName)
                // Replaces the stored intent, so later reads of intent no longer see the deep
                // link.
                setIntent(Intent())
            }
        }
    }

    companion object {
        private val redlineUrlFormat = "https://player.example/img/themes/redline/%s/%s.jpg"
        private val redlineFullUrlFormat = "https://player.example/img/themes/redline/%s/m/full/%s.png"
        private val jfrostUrlFormat = "https://player.example/img/themes/jfrost-black/%s/%s.jpg"

        /**
         * The purchase-site event is sent only after startActivity succeeds and only when source
         * is non-null. If no app can open the link, a toast is shown instead.
         */
        fun onClickStellioruForPurchase(activity: Activity, source: String?, siteUrl: String) {
            try {
                activity.startActivity(StoreIntents.createViewIntent(
                        CommonReceiver.buildReferrerUrl(siteUrl)))
                source?.let {
                    App.analyticManager.sendEvent(AnalyticsEvents.purchaseSiteOpened()) { it.putString("dialogShowSource", source) }
                }
            } catch (ex: ActivityNotFoundException) {
                ToastHelper.showResource(R.string.cant_open_site)
            }
        }

        fun sendAnalyticOpenActivationCodeDialog(analyticSource: String, packageName: String) {
            App.analyticManager.sendEvent(AnalyticsEvents.activationCodeOpened()) {
                it.putString("dialogShowSource", analyticSource)
            }
        }
    }
}
