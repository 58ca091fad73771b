/*
 * Runs a purchase screen with a hero image, a footer that turns sticky as the page scrolls, and
 * two price cards (green and white). initViews must run first, since every other method reads the
 * lateinit view fields it fills. loadPrice binds cached monetization data at once and binds again
 * when a network load arrives. Each bind runs through bindMonetization, which asks purchaseChecker
 * what is owned and then either reports ownership through onPremiumPurchased or fills the card
 * prices. Scroll events update isSticky, whose setter calls the subclass hook or clears the behind
 * image.
 */
package io.landaria.player.Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amar.library.ui.StickyScrollView
import com.amar.library.ui.interfaces.IScrollViewListener
import com.facebook.imagepipeline.common.ResizeOptions
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.functions.Consumer
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.LocalizedScreenshots
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.Price
import io.landaria.player.Apis.models.displayOldPrice
import io.landaria.player.Apis.models.displayPrice
import io.landaria.player.Apis.models.getPriceAndAddSaleIfNeed
import io.landaria.player.Apis.writeReadPrefs
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Dialogs.FAQDialog
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.Monetization
import io.landaria.player.R
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.getColorCompat
import io.landaria.player.Utils.printDebug
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

/**
 * Registers itself as the click listener for the back, buy and FAQ views and as the scroll
 * listener that tracks whether the footer is sticky.
 */
abstract class AbsBuyActivity : BaseActivity(), View.OnClickListener, IScrollViewListener {

    lateinit var paymentMethods: TextView
    lateinit var paymentMethodsDivider: View

    lateinit var backButton: View
    lateinit var emptyView: View
    lateinit var stickyScrollView: StickyScrollView
    lateinit var behindImage: ImageView
    lateinit var mainImage: ImageView

    lateinit var greenCard: View


    lateinit var greenCardOnceTextView: TextView
    lateinit var greenCardOnceTextViewNoPrice: TextView
    lateinit var greenCardPriceTextView: TextView
    lateinit var greenCardOldPriceTextView: TextView
    lateinit var greenCardSale: FrameLayout
    lateinit var greenCardSaleTextView: TextView

    lateinit var whiteCard: View
    lateinit var whiteCardOnceTextView: TextView
    lateinit var whiteCardForeverTextView: TextView
    lateinit var whiteCardPriceTextView: TextView
    lateinit var whiteCardOldPriceTextView: TextView
    lateinit var whiteCardOnceTextViewNoPrice: TextView
    lateinit var whiteCardSale: FrameLayout
    lateinit var whiteCardSaleTextView: TextView

    /**
     * The private setter fires on every assignment, but onScrollChanged only assigns on a change,
     * so onStickyShown or clearBehindImage runs once per transition.
     */
    var isSticky = false
        private set(value) {
            field = value
            if (value) {
                onStickyShown()
            } else {
                clearBehindImage()
            }
        }
    /**
     * Pixel height read by recalculateImageHeight and updateEmptyViewHeight; it stays 0.0 until a
     * subclass sets it, which would size the image to 0.
     */
    var availableHeight = 0.0

    /**
     * Every use goes through a null-safe call, so while this is null, purchases, ownership checks
     * and sku tracking are skipped without error.
     */
    var purchaseChecker: GooglePlayPurchaseChecker? = null

    /**
     * Becomes true once bindMonetization has received non-null data; after that the ownership
     * check is not repeated.
     */
    private var monetizationLoaded = false

    open fun clearBehindImage() {
        behindImage.setImageDrawable(null)
    }

    abstract fun onStickyShown()

    /**
     * Left empty because only scroll position changes matter here.
     */
    override fun onScrollStopped(isStopped: Boolean) {}

    abstract fun onWhiteCardAction()

    /**
     * The first URL list passed to the adapter is always full size; the second is full size only
     * when big is true, otherwise the small variants.
     */
    fun initRecyclerView(
            localizedScreenshots: LocalizedScreenshots,
            layoutId: Int,
            padding: Int,
            imageSize: ResizeOptions,
            big: Boolean = false,
            recyclerId: Int = R.id.recyclerView
    ) {
        val recyclerView = findViewById<RecyclerView>(recyclerId)
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = linearLayoutManager
        // Selects which localized screenshot set the URLs are built from.
        val configuration = PrefFragment.getLanguageCode()
        recyclerView.adapter = ScreenshotsAdapter(
                localizedScreenshots.buildUrls(configuration),
                layoutId,
                if (big) {
                    localizedScreenshots.buildUrls(configuration)
                } else {
                    localizedScreenshots.buildSmallUrls(configuration)
                },
                imageSize,
                padding
        )
        // Keeps horizontal swipes over the screenshots from scrolling the page
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(
                    rv: RecyclerView,
                    e: MotionEvent
            ): Boolean {
                // A move counts as horizontal when the x change since the previous event is larger
                // than the y change. For example, 30px sideways and 10px down stops the scroll
                // view from taking the gesture. Returning false leaves the event with the
                // RecyclerView.
                if (e.action == MotionEvent.ACTION_MOVE
                        && Math.abs(lastX - e.rawX) > Math.abs(lastY - e.rawY)
                ) {
                    stickyScrollView.requestDisallowInterceptTouchEvent(true)
                }
                // Updated on every event, including the first touch, so the first MOVE is compared
                // with the touch-down point.
                lastY = e.rawY
                lastX = e.rawX
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
            // These fields belong to the anonymous listener, so each recycler tracks its own last
            // touch position.
            var lastX = 0f
            var lastY = 0f
        })
    }

    /**
     * Hides the "or" separator, the payment methods link, its divider and the white card; the
     * green card stays visible.
     */
    open fun hidePaymentSection() {
        findViewById<TextView>(R.id.or).visibility = View.GONE
        paymentMethodsDivider.visibility = View.GONE
        paymentMethods.visibility = View.GONE
        whiteCard.visibility = View.GONE
    }

    abstract val isInAppAvailable: Boolean

    /**
     * Errors are only printed. On success the sku is tracked as owned and ownership is reported
     * with monetization set to true.
     */
    inner class PurchaseCallback : RequestListener<Purchase> {

        override fun onError(i: Int, e: Exception) {
            e.printDebug()
        }

        override fun onSuccess(purchase: Purchase) {
            purchaseChecker?.trackSku(purchase.sku, true)
            onPremiumPurchased(
                    monetization = true
            )
        }

    }

    fun bindGreenCardPrice(price: Price?) {
        bindPriceViews(
                price,
                greenCardOnceTextView,
                greenCardPriceTextView,
                greenCardOnceTextViewNoPrice,
                greenCardOldPriceTextView,
                greenCardSale,
                greenCardSaleTextView
        )
    }

    /**
     * With a null price only the no-price label is shown. A sale needs both sale and oldPrice
     * above 0. For example, sale 30 with a positive oldPrice shows a "-30%" badge, the old price
     * struck through, and the once label as " / once" after the price. Sale 30 with oldPrice 0
     * falls into the plain branch.
     */
    fun bindPriceViews(
            price: Price?,
            onceTextView: TextView,
            priceTextView: TextView,
            onceTextViewNoPrice: View,
            oldPriceTextView: TextView,
            saleView: View,
            saleTextView: TextView
    ) {
        if (price == null) {
            onceTextView.visibility = View.GONE
            priceTextView.visibility = View.GONE
            onceTextViewNoPrice.visibility = View.VISIBLE
            oldPriceTextView.visibility = View.GONE
            saleView.visibility = View.GONE
        } else {

            if (price.sale > 0 && price.oldPrice > 0) {
                saleView.visibility = View.VISIBLE
                oldPriceTextView.visibility = View.VISIBLE

                saleTextView.text = "-${price.sale}%"

                val string = SpannableString(price.displayOldPrice())
                // The span covers the whole old price string.
                string.setSpan(StrikethroughSpan(), 0, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                oldPriceTextView.text = string
                onceTextView.text = " / ${getString(R.string.once)}"
            } else {
                oldPriceTextView.visibility = View.GONE
                saleView.visibility = View.GONE
                onceTextView.text = getString(R.string.once)
            }
            priceTextView.text = price.displayPrice()
            onceTextView.visibility = View.VISIBLE
            priceTextView.visibility = View.VISIBLE
            onceTextViewNoPrice.visibility = View.GONE
        }
    }

    /**
     * Can run more than once, first with cached data and then with network data. The click
     * listeners are reassigned on each call, so they capture the latest d and inAppId.
     */
    @SuppressLint("SetTextI18n")
    open fun bindMonetization(
            d: MonetizationData?,
            inAppId: String,
            price: Price?
    ) {
        // The ownership check runs only until non-null data has been bound once. With a cache hit,
        // the first call checks and the network call skips the check. With no cache, the first
        // call checks with d null and the network call checks again.
        if (!monetizationLoaded) {
            purchaseChecker?.checkProduct(inAppId) {
                // The all-inclusive product is checked first, so owning it unlocks the screen
                // whatever inAppId is.
                if (it.isOwned("landaria_all_inclusive")) {
                    purchaseChecker?.trackSku("landaria_all_inclusive", true)
                    onPremiumPurchased(
                            monetization = true
                    )
                } else if (it.isOwned(inAppId)) {
                    purchaseChecker?.trackSku(inAppId, true)
                    onPremiumPurchased(
                            monetization = true
                    )
                } else {

                    // Store prices are bound only in Google Play builds when d is null or
                    // d.showBuyInApp is true. The sale from d?.saleInApp is applied to the green
                    // card price only.
                    if (BuildConfig.GOOGLE_PLAY_VERSION) {
                        if (d == null || d.showBuyInApp) {
                            it.getPurchaseDetails(inAppId)?.let {
                                bindGreenCardPrice(it.getPriceAndAddSaleIfNeed(
                                        d?.saleInApp
                                ))
                            }

                            it.getPurchaseDetails("landaria_all_inclusive")?.let {
                                bindWhiteCardPrice(it.getPriceAndAddSaleIfNeed())
                            }
                        }
                    }
                    // Reached only when neither product is owned.
                    purchaseChecker?.trackSku(inAppId, false)
                }
            }
        }
        // Set after checkProduct is called, so the check in this call still runs.
        if (d != null) {
            monetizationLoaded = true
        }

        // In a Google Play build where buying in-app is shown, a tap buys the all-inclusive
        // product only if isInAppAvailable, and otherwise does nothing. In any other case it goes
        // to onWhiteCardAction.
        whiteCard.setOnClickListener {
            if (BuildConfig.GOOGLE_PLAY_VERSION) {
                if (d == null || d.showBuyInApp) {
                    if (BuildConfig.GOOGLE_PLAY_VERSION && isInAppAvailable) {
                        App.analyticManager.logActivated(AnalyticsEvents.buyAllInclusive())
                        purchaseChecker?.purchase("landaria_all_inclusive")
                    }
                    return@setOnClickListener
                }
            }
            onWhiteCardAction()
        }

        greenCard.setOnClickListener {
            purchaseProduct(inAppId)
        }

        // Three layouts. Non-Google Play builds, or data with showBuyInApp false, get the plain
        // price cards with the given price. Google Play with in-app available restyles the white
        // card as the all-inclusive offer, with a link to AllInclusiveActivity. Google Play
        // without in-app hides the payment section.
        if (!BuildConfig.GOOGLE_PLAY_VERSION) {
            showPriceCards(price)
        } else if (d == null || d.showBuyInApp) {
            if (isInAppAvailable) {
                paymentMethods.visibility = View.VISIBLE
                paymentMethods.text = Html.fromHtml(getString(R.string.price_cards_and_more))

                paymentMethods.setOnClickListener {
                    startActivity(Intent(this@AbsBuyActivity, AllInclusiveActivity::class.java))
                }

                whiteCard.visibility = View.VISIBLE
                findViewById<TextView>(R.id.or)?.visibility = View.VISIBLE
                paymentMethodsDivider.visibility = View.VISIBLE
                findViewById<TextView>(R.id.vWhiteCardPaymentCardsTitle)
                        .apply {
                            // Both once labels are hidden, so the white card shows the forever
                            // text and the offer title instead of a one-time price.
                            whiteCardOnceTextViewNoPrice.visibility = View.GONE
                            whiteCardOnceTextView.visibility = View.GONE
                            whiteCardForeverTextView.text = getString(R.string.forever)
                            text = getString(
                                    R.string.full_version_and_offline_mode_for_cloud
                            )
                        }

            } else {
                hidePaymentSection()
            }
        } else {
            showPriceCards(price)
        }
    }

    /**
     * The white card takes the green card's place and shows the supplied price.
     */
    open fun showPriceCards(price: Price?) {
        showWhiteCard()

        bindWhiteCardPrice(price)
        paymentMethods.visibility = View.VISIBLE
        paymentMethodsDivider.visibility = View.VISIBLE
    }

    fun bindWhiteCardPrice(price: Price?) {
        bindPriceViews(
                price,
                whiteCardOnceTextView,
                whiteCardPriceTextView,
                whiteCardOnceTextViewNoPrice,
                whiteCardOldPriceTextView,
                whiteCardSale,
                whiteCardSaleTextView
        )
    }

    /**
     * getPrice lets the subclass derive its price from the same data passed to bindMonetization.
     * The network subscription is bound until ON_DESTROY, so no result is bound into a destroyed
     * activity.
     */
    @SuppressLint("CheckResult")
    fun loadPrice(getPrice: (MonetizationData?) -> Price?) {
        val monetization = try {
            LandariaApi.moshi.adapter(MonetizationData::class.java)
                    .fromJson(writeReadPrefs.getValue("monetization_object"))
                    ?: throw NullPointerException("cache is null")
        } catch (e: Exception) {
            null
        }
        bindMonetization(monetization, inAppId, getPrice(monetization))

        // With no connection, only the cached data (or the null, no-price state) is shown.
        if (DeviceUtils.isNetworkConnected()) {
            Monetization.instance.loadMonetization(0).getObservable()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe(Consumer {
                        bindMonetization(it, inAppId, getPrice(it))
                    }, Consumer<Throwable> {
                        it.printDebug()
                    })
        }
    }

    /**
     * Hides the green card and the "or" separator, and gives the white card the green card's top
     * margin so it moves into that spot.
     */
    fun hideGreenCard() {
        findViewById<TextView>(R.id.or).visibility = View.GONE
        findViewById<View>(R.id.greenCard).visibility = View.GONE
        ViewUtils.setMargins(
                whiteCard,
                top = resources.getDimensionPixelSize(
                        R.dimen.green_card_margin_top
                )
        )
    }

    /**
     * Must be called after the content view is set and before any method that touches the view
     * fields; otherwise a lateinit field throws when read.
     */
    open fun initViews() {
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        findViewById<View>(R.id.faq).setOnClickListener(this)
        findViewById<View>(R.id.vBuy).setOnClickListener(this)

        backButton = findViewById(R.id.back_button)
        backButton.setOnClickListener(this)
        emptyView = findViewById(R.id.emptyView)
        mainImage = findViewById(R.id.mainImage)
        greenCard = findViewById(R.id.greenCard)
        greenCardOnceTextView = findViewById(R.id.greenCardOnceTextView)
        greenCardPriceTextView = findViewById(R.id.greenCardPriceTextView)
        greenCardOnceTextViewNoPrice = findViewById(R.id.greenCardOnceTextViewNoPrice)
        greenCardSale = findViewById(R.id.greenCardSale)
        greenCardSaleTextView = findViewById(R.id.greenCardSaleTextView)
        greenCardOldPriceTextView = findViewById(R.id.greenCardOldPriceTextView)
        greenCardOnceTextViewNoPrice = findViewById(R.id.greenCardOnceTextViewNoPrice)
        whiteCard = findViewById(R.id.whiteCard)
        whiteCardOnceTextView = findViewById(R.id.whiteCardOnceTextView)
        whiteCardPriceTextView = findViewById(R.id.whiteCardPriceTextView)
        whiteCardSaleTextView = findViewById(R.id.whiteCardSaleTextView)
        whiteCardSale = findViewById(R.id.whiteCardSale)
        whiteCardOldPriceTextView = findViewById(R.id.whiteCardOldPriceTextView)
        whiteCardOnceTextViewNoPrice = findViewById(R.id.whiteCardOnceTextViewNoPrice)
        whiteCardForeverTextView = findViewById(R.id.whiteCardForeverTextView)
        stickyScrollView = findViewById(R.id.scrollView)
        behindImage = findViewById(R.id.behindImage)
        paymentMethods = findViewById(R.id.paymentMethods)
        paymentMethodsDivider = findViewById(R.id.paymentMethodsDivider)

        // Posted so that both resets run after the first layout pass.
        stickyScrollView.post {
            stickyScrollView.scrollTo(0, 0)
        }
        behindImage.post {
            behindImage.setImageBitmap(null)
        }

        // On phones in landscape the footer is moved and made sticky directly, and no scroll
        // listener is set, so isSticky never changes there. Other layouts track scrolling and draw
        // under a transparent status bar.
        if (ResourceUtils.isLandscape() && !ResourceUtils.isTablet()) {
            relocateFooter()
        } else {
            stickyScrollView.setScrollViewListener(this)
            applyTransparentStatusBar()
        }

        findViewById<TextView>(R.id.mailto).text =
                Html.fromHtml(getString(R.string.srsly_cancel_anytime_you_wish))
    }

    /**
     * Moves vFooter out of ivAfterEnds into flContainer and hides the spacer. setFooterView is
     * posted so it runs after the moved view has been laid out.
     */
    open fun relocateFooter() {
        findViewById<View>(R.id.emptyView).visibility = View.GONE
        val afterEnds = findViewById<ViewGroup>(R.id.ivAfterEnds)
        val container = findViewById<ViewGroup>(R.id.flContainer)
        val footer = findViewById<View>(R.id.vFooter)
        afterEnds.removeView(footer)
        container.addView(footer)
        container.post {
            stickyScrollView.setFooterView(R.id.buyFooter)
        }
    }

    /**
     * Does nothing below KitKat. Lollipop and later draw a transparent status bar; KitKat uses the
     * translucent status flag instead.
     */
    fun applyTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(68864)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                ResourceUtils.setLightStatusBar(false, this)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
    }

    /**
     * Reads the sticky state from the scroll view and assigns isSticky only when it differs, so
     * the setter's side effects fire only on a change.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        if (isSticky != stickyScrollView.isFooterSticky) {
            isSticky = stickyScrollView.isFooterSticky
        }
    }

    /**
     * The spacer height is availableHeight minus the green card top margin minus half the green
     * card height, plus extraHeight. For example, 1000 − 40 − 120/2 + 0 = 900 px. The result is
     * truncated by toInt.
     */
    fun updateEmptyViewHeight(
            extraHeight: Int
    ) {
        val layoutParams = emptyView.layoutParams
        layoutParams.height = (availableHeight
                - resources.getDimension(R.dimen.green_card_margin_top)
                - resources.getDimension(R.dimen.green_card_height) / 2
                + extraHeight).toInt()
        emptyView.requestLayout()
    }

    /**
     * Posted so it runs after layout. It applies the image, sizes the image and the spacer, then
     * posts again so flContainer is set as the footer only after the spacer has been relaid out.
     */
    fun recalculateImageHeight(setImage: ImageView.() -> Unit, extraHeight: Int = 0) {
        mainImage.post {
            setImage(mainImage)
            ViewUtils.setHeight(mainImage, availableHeight.toInt())
            updateEmptyViewHeight(extraHeight)
            emptyView.post {
                stickyScrollView.setFooterView(R.id.flContainer)
            }
        }
    }

    /**
     * Results are forwarded to purchaseChecker so that store purchase flows started from this
     * screen can complete.
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        purchaseChecker?.onActivityResult(requestCode, resultCode, data)
    }

    open fun purchaseProduct(inAppId: String) {
        purchaseChecker?.purchase(inAppId)
    }

    fun setupFaqText() {
        findViewById<TextView>(R.id.faq).text =
                Html.fromHtml("<u>${getString(R.string.faq)}</u>")
    }

    /**
     * Activates the premium sku on the checker before the normal back handling.
     */
    override fun onBackPressed() {
        purchaseChecker?.activateSku("landaria_premium")

        super.onBackPressed()
    }

    /**
     * Both flags default to false; every call in this class passes monetization = true.
     */
    abstract fun onPremiumPurchased(premium: Boolean = false, monetization: Boolean = false)

    /**
     * Only the back, buy and FAQ views are registered with this listener in initViews.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> onBackPressed()
            R.id.vBuy -> onPurchaseClick()
            R.id.faq -> {
                val dialog: BaseDialog = FAQDialog.newInstance(true)
                dialog.show(supportFragmentManager, FAQDialog::class.java.simpleName)
            }
        }
    }

    abstract fun onPurchaseClick()

    /**
     * Removes the listener that was set in initViews, so scroll callbacks do not reach the
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stickyScrollView.setScrollViewListener(null)
    }

    /**
     * Uses the same condition as initViews, so the status bar styling is reapplied only for
     * layouts that use the scroll listener.
     */
    override fun onResume() {
        super.onResume()
        if (!ResourceUtils.isLandscape() || ResourceUtils.isTablet()) {
            applyTransparentStatusBar()
        }
    }

    abstract val inAppId: String

    /**
     * Gives the white card the green card's background and padding, with white primary text, after
     * the green card is hidden.
     */
    fun showWhiteCard() {
        hideGreenCard()

        whiteCard.visibility = View.VISIBLE
        whiteCard.setBackgroundResource(R.drawable.background_green_card)
        whiteCard.setPadding(
                resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                0,
                resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                0
        )
        applyCardTextColors(Color.WHITE, getColorCompat(R.color.tumbler_divider))
    }

    /**
     * Puts back the white card background and its own text colors.
     */
    fun applyWhiteCardStyle() {
        whiteCard.setBackgroundResource(R.drawable.background_white_card)
        applyCardTextColors(
                getColorCompat(R.color.white_card_primary_text),
                getColorCompat(R.color.white_card_secondary_text)
        )
    }

    /**
     * lightColor goes to the price, the no-price label and the title; darkColor goes to the once,
     * old price and forever labels.
     */
    private fun applyCardTextColors(lightColor: Int, darkColor: Int) {
        whiteCardPriceTextView.setTextColor(lightColor)
        whiteCardOnceTextViewNoPrice.setTextColor(lightColor)
        findViewById<TextView>(R.id.vWhiteCardPaymentCardsTitle)
                .setTextColor(lightColor)

        whiteCardOnceTextView.setTextColor(darkColor)
        whiteCardOldPriceTextView.setTextColor(darkColor)
        whiteCardForeverTextView.setTextColor(darkColor)
    }

    /**
     * Hides only the sale badge and the struck-out price; the current price is left as it is.
     */
    fun hideWhiteCardSale() {
        whiteCardSale.visibility = View.GONE
        whiteCardOldPriceTextView.visibility = View.GONE
    }
}
