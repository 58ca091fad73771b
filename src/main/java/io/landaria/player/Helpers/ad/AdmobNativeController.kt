/*
 * Shows a native ad in a banner slot, with an in-app promo shown until a real ad arrives. The
 * first load inflates a single ad view, fills it with the next promo, and starts an AdLoader. When
 * an ad loads, its assets are copied into that same view and the slot height is reported. Each
 * successful load schedules another request 30 seconds later on the shared App handler, which
 * destroy cancels. The promo rotation index is read from preferences on construction and saved on
 * destroy, so the cycle carries over to the next controller.
 */
package io.landaria.player.Helpers.ad

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils

class AdmobNativeController(act: AbsMainActivity,
                            bannerId: String,
                            onFailedToLoad: (Any?) -> Unit,
                            onAdLoaded: (Int) -> Unit) : AdBannerController(act, bannerId, onFailedToLoad, onAdLoaded) {

    companion object {
        /**
         * Wait between a successful native load and the next request: 30000 ms is 30 seconds.
         */
        private const val reloadDelayMs = 30000L
    }

    val activity2 = act
    /**
     * Index of the next promo in defaultAdDatas; nextDefaultAd resets it to 0 when it is past the
     * end, including a saved value from a longer list.
     */
    private var defaultAdIndex = App.preferences.getInt("default_banner_last_index", 0)
    val defaultAdDatas: List<AdPromo> by lazy {
        createDefaultAdDatas()
    }
    /**
     * One lazily created instance, so removeCallbacks in scheduleNewAd and destroy matches the
     * runnable that was posted.
     */
    val runnableLoadNewBanner: Runnable by lazy {
        Runnable {
            loadAd(0)
        }
    }
    /**
     * The setter forwards every assignment to setBannerView, including the null from destroy.
     */
    var adView: UnifiedNativeAdView? = null
        set(value) {
            field = value
            setBannerView(value)
        }
    /**
     * The ad currently shown, kept so it can be destroyed when replaced or on destroy.
     */
    private var nativeAd: UnifiedNativeAd? = null
    private var adLoader: AdLoader? = null

    init {
        AppLogger.warn("ads: admob native controller is created")
    }

    /**
     * loadAd creates the view first when none exists, so the emitted view starts as the promo and
     * is later refilled in place by a loaded ad.
     */
    override fun initialize(i: Int): Observable<View> {
        loadAd(i)
        return Observable.just<View>(adView)
    }

    override fun destroy() {
        // Cancel the pending reload first, otherwise it would later run loadAd(0) and inflate a
        // new view after teardown.
        App.handler.removeCallbacks(runnableLoadNewBanner)
        AppLogger.warn("ads: native ads destroy")
        // Save the rotation position so the next controller continues the promo cycle.
        App.preferences.edit().putInt("default_banner_last_index", defaultAdIndex).apply()
        adView?.destroy()
        adView = null
        nativeAd?.destroy()
        nativeAd = null
    }

    private fun populateNativeAdView(ad: UnifiedNativeAd,
                                     view: UnifiedNativeAdView) {
        // Only one ad is retained; the previous one is destroyed before the new one is stored.
        nativeAd?.destroy()
        nativeAd = ad
        (view.headlineView as TextView).text = ad.headline
        // Apart from the headline, an asset the ad lacks hides its view, so promo text left in
        // that view is not shown.
        if (ad.callToAction == null) {
            view.callToActionView.visibility = View.GONE
        } else {
            view.callToActionView.visibility = View.VISIBLE;
            (view.callToActionView as? Button)?.text = ad.callToAction
        }

        if (ad.icon == null) {
            view.iconView.visibility = View.GONE
        } else{
             val iconView = view.iconView as SimpleDraweeView
            iconView.setImageURI(ad.icon.uri)
            view.iconView.visibility = View.VISIBLE
        }
        if (ad.starRating == null && ad.starRating != 0.0) {
            view.starRatingView.visibility = View.GONE;
        } else {
            (view.starRatingView as RatingBar).rating = ad.starRating!!.toFloat()
            view.starRatingView.visibility = View.VISIBLE
        }
        if (ad.advertiser == null) {
            view.advertiserView.visibility = View.GONE;
        } else {
            (view.advertiserView as TextView).text = ad.advertiser
            view.advertiserView.visibility = View.VISIBLE
        }

        // Binds the ad to the view after all asset views have been filled.
        view.setNativeAd(ad);
    }

    fun populateDefaultAdView(adViewInner: UnifiedNativeAdView, data: AdPromo) {
        (adViewInner.headlineView as? TextView)?.text = data.title
        (adViewInner.advertiserView as? TextView)?.text = data.subtitle
        (adViewInner.iconView as? SimpleDraweeView)?.setActualImageResource(data.imageResId)
        (adViewInner.callToActionView as? TextView)?.text = data.callToAction
        // Label for the click handler: the target activity's class name, or the promo's source
        // when there is no target activity.
        val name = data.targetActivity?.name ?: data.source
        // A local function, so one handler can be attached by reference to all three views.
        fun onClick(view: View) {
            activity2.menuFragment.setOnClickLinearTrial(name, "list", data.targetActivity, data.source)
        }
        adViewInner.callToActionView?.setOnClickListener(::onClick)
        adViewInner.headlineView?.setOnClickListener(::onClick)
        adViewInner.iconView?.setOnClickListener(::onClick)
    }


    fun loadAd(i: Int) {
        // Create the view before the request, so the load callback has a view to fill.
        if (adView == null) {
            getDefaultAdView()
        }
        val adLoaderBuilder = AdLoader.Builder(activity2, bannerId)

        adLoaderBuilder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                // If destroy ran before the ad arrived, adView is null and the ad is destroyed at
                // once instead of being kept.
                adView?.let {
                        // A reload is scheduled only on success; failures go to onFailedToLoad and
                        // schedule nothing here.
                        scheduleNewAd()
                        populateNativeAdView(unifiedNativeAd, it)
                        onAdLoaded(activity2.getDefaultAdSize().getHeightInPixels(activity2))
                    } ?: unifiedNativeAd.destroy()
            }
        })

        val videoOptions = VideoOptions.Builder()
                .setStartMuted(true).build()

        // Video starts muted, and the SDK loads the image assets itself instead of returning their
        // URLs.
        val adOptions = NativeAdOptions.Builder()
                .setVideoOptions(videoOptions).setReturnUrlsForImageAssets(false).setRequestMultipleImages(true).setAdChoicesPlacement(0).setMediaAspectRatio(4).build()

        adLoaderBuilder.withNativeAdOptions(adOptions)

        adLoaderBuilder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(i: Int) {
                onFailedToLoad(i)
            }
        })

        // The loader is kept so that loadAd() and isLoading can reuse it; the first request is a
        // plain AdRequest.
        adLoader = adLoaderBuilder.build().apply { loadAd(AdRequest.Builder().build()) }
    }

    override fun isLoading(): Boolean = adLoader?.isLoading ?: false

    /**
     * Does nothing while a request is in flight, and also before loadAd(Int) has built the loader,
     * because adLoader is still null then.
     */
    override fun loadAd() {
        if (isLoading()) {
            AppLogger.info("ads: error, called load, but native ads is still loading")
            return
        } else {
            AppLogger.warn("ads: request new native ads")
        }
        if (AdController.canShowAds()) adLoader?.loadAd(AdController.buildAdRequest())
    }

    fun nextDefaultAd(): AdPromo {
        // With the single promo: index 0 returns it and becomes 1; the next call resets to 0, so
        // the same promo is returned each time.
        if (defaultAdIndex >= defaultAdDatas.size) {
            defaultAdIndex = 0
        }
        val adData = defaultAdDatas[defaultAdIndex]
        defaultAdIndex++
        return adData
    }

    fun createDefaultAdDatas() = listOf(
            AdPromo(ResourceUtils.getStringById(R.string.ads_banner_title),
                    ResourceUtils.getStringById(R.string.ads_banner_subtitle),
                    ResourceUtils.getStringById(R.string.ads_action_button),
                    R.mipmap.promo_logo,
                    BuyActivity::class.java))


    /**
     * An existing view is returned unchanged, so each view is inflated and given a promo only
     * once.
     */
    override fun getDefaultAdView(): View {
        AppLogger.warn("ads: admob native controller")
        adView?.let { return it }
        val view = LayoutInflater.from(activity2).inflate(R.layout.list_unified_ad, null, false) as UnifiedNativeAdView

        view.run {
            // Registers the child views as asset views so populateNativeAdView can reach them by
            // role.
            headlineView = findViewById<View>(R.id.controller_text_title)
            callToActionView = findViewById<View>(R.id.button_action_view)
            iconView = findViewById<View>(R.id.controller_icon)
            starRatingView= findViewById<View>(R.id.rating_bar)
            advertiserView = findViewById<View>(R.id.browse_title_group)
            // A remote config flag adds a close image at the right edge.
            if (AppSettings.remoteConfig.getBoolean("ads_banner_show_close")) {
                val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.RIGHT
                addView(activity2.createCloseImage(), layoutParams)
            }
            populateDefaultAdView(this, nextDefaultAd())
            // Full width, with the height of a smart banner for this activity.
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    AdSize.SMART_BANNER.getHeightInPixels(activity2))
        }

        // Goes through the adView setter, so setBannerView receives the new view.
        adView = view

        return view
    }


    fun scheduleNewAd() {
        AppLogger.warn("ads: native scheduleNewAd")
        // Removing before posting keeps at most one reload pending; each success restarts the 30
        // second wait.
        App.handler.removeCallbacks(runnableLoadNewBanner)
        App.handler.postDelayed(runnableLoadNewBanner, reloadDelayMs)
    }
}
