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
import com.google.android.gms.ads.b_2
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.gms.ads.formats.g
import com.google.android.gms.ads.k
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
                            onFailedToLoad: (Int) -> Unit,
                            onAdLoaded: (Int) -> Unit) : AdBannerController(act, bannerId, onFailedToLoad, onAdLoaded) {

    companion object {
        private const val reloadDelayMs = 30000L
    }

    val activity2 = act
    /**
     * Rotation position is read back from preferences so the promo sequence carries on across
     * sessions. It is saved in destroy().
     */
    private var defaultAdIndex = App.preferences.getInt("default_banner_last_index", 0)
    val defaultAdDatas: List<AdPromo> by lazy {
        createDefaultAdDatas()
    }
    /**
     * Lazy keeps one Runnable instance, so removeCallbacks matches the one that was posted.
     */
    val runnableLoadNewBanner: Runnable by lazy {
        Runnable {
            loadAd(0)
        }
    }
    var adView: UnifiedNativeAdView? = null
        set(value) {
            // Every assignment, including null in destroy(), is passed on through setListAdView.
            field = value
            setListAdView(value)
        }
    private var nativeAd: g? = null
    private var adLoader: b_2? = null

    init {
        AppLogger.warn("ads: admob native controller is created")
    }

    override fun observeAdView(i: Int): Observable<View> {
        loadAd(i)
        return Observable.just<View>(adView)
    }

    override fun destroy() {
        // The pending reload is cancelled first; otherwise it could run loadAd(), which recreates
        // adView after teardown.
        App.handler.removeCallbacks(runnableLoadNewBanner)
        AppLogger.warn("ads: native ads destroy")
        App.preferences.edit().putInt("default_banner_last_index", defaultAdIndex).apply()
        adView?.a()
        adView = null
        nativeAd?.a()
        nativeAd = null
    }

    private fun populateNativeAdView(ad: g,
                                     view: UnifiedNativeAdView) {
        // The previously shown ad gets the same call destroy() makes before it is replaced.
        nativeAd?.a()
        nativeAd = ad
        (view.headlineView as TextView).text = ad.e()
        // Missing optional assets are hidden so text set by the default promo is not left showing.
        if (ad.d() == null) {
            view.callToActionView.visibility = View.GONE
        } else {
            view.callToActionView.visibility = View.VISIBLE;
            (view.callToActionView as? Button)?.text = ad.d()
        }

        if (ad.f() == null) {
            view.iconView.visibility = View.GONE
        } else{
             val iconView = view.iconView as SimpleDraweeView
            iconView.setImageURI(ad.f().d())
            view.iconView.visibility = View.VISIBLE
        }
        if (ad.i() == null && ad.i() != 0.0) {
            view.starRatingView.visibility = View.GONE;
        } else {
            (view.starRatingView as RatingBar).rating = ad.i()!!.toFloat()
            view.starRatingView.visibility = View.VISIBLE
        }
        if (ad.b() == null) {
            view.advertiserView.visibility = View.GONE;
        } else {
            (view.advertiserView as TextView).text = ad.b()
            view.advertiserView.visibility = View.VISIBLE
        }

        view.setNativeAd(ad);
    }

    fun populateDefaultAdView(adViewInner: UnifiedNativeAdView, data: AdPromo) {
        (adViewInner.headlineView as? TextView)?.text = data.title
        (adViewInner.advertiserView as? TextView)?.text = data.subtitle
        (adViewInner.iconView as? SimpleDraweeView)?.setActualImageResource(data.imageResId)
        (adViewInner.callToActionView as? TextView)?.text = data.callToAction
        // Falls back to data.source when the promo has no target activity.
        val name = data.targetActivity?.name ?: data.source
        fun onClick(view: View) {
            activity.menuFragment.logClick(name, "list", data.targetActivity, data.source)
        }
        // The same handler goes on all three views, so a tap on any of them is logged.
        adViewInner.callToActionView?.setOnClickListener(::onClick)
        adViewInner.headlineView?.setOnClickListener(::onClick)
        adViewInner.iconView?.setOnClickListener(::onClick)
    }


    fun loadAd(i: Int) {
        if (adView == null) {
            createView()
        }
        val adLoaderBuilder = b_2.a_2(activity2, bannerId)

        adLoaderBuilder.a(object : g.b_2 {
            override fun a(unifiedNativeAd: g) {
                scheduleNewAd()
                // If adView is gone when the ad arrives, the ad is not shown or reported.
                adView?.let {
                        populateNativeAdView(unifiedNativeAd, it)
                        onAdLoaded(getDefaultAdSize(activity2).a(activity2))
                    }
            }
        })

        val videoOptions = k.a_2()
                .a(true).a()

        val adOptions = com.google.android.gms.ads.formats.b_2.a_2()
                .a(videoOptions).a(false).b(true).a(0).c(4).a()

        adLoaderBuilder.a(adOptions)

        adLoaderBuilder.a(object : com.google.android.gms.ads.a_2() {
            override fun a(i: Int) {
                onFailedToLoad(i)
            }
        })

        adLoaderBuilder.a().a(com.google.android.gms.ads.c_2.a_2().a())
    }

    override fun isLoading(): Boolean = adLoader?.a() ?: false

    override fun requestAd() {
        if (isLoading()) {
            AppLogger.info("ads: error, called load, but native ads is still loading")
        } else {
            AppLogger.warn("ads: request new native ads")
        }
        adLoader?.a(AdController.canShowAds())
    }

    fun nextDefaultAd(): AdPromo {
        // Wraps a stored index that is past the end. With the single promo from
        // createDefaultAdDatas(), index 1 resets to 0, so the same promo is always returned.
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


    override fun createView(): View {
        AppLogger.warn("ads: admob native controller")
        // Returns the existing view so repeated calls never inflate a second one.
        adView?.let { return it }
        val view = LayoutInflater.from(activity2).inflate(R.layout.list_unified_ad, null, false) as UnifiedNativeAdView

        view.run {
            headlineView = findViewById<View>(R.id.controller_text_title)
            callToActionView = findViewById<View>(R.id.button_action_view)
            iconView = findViewById<View>(R.id.controller_icon)
            starRatingView= findViewById<View>(R.id.rating_bar)
            advertiserView = findViewById<View>(R.id.browse_title_group)
            // The close button is added only when the remote config flag is on, and it is pinned
            // to the right edge.
            if (AppSettings.getRemoteConfig().a("ads_banner_show_close")) {
                val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = Gravity.RIGHT
                addView(createCloseImage(activity2), layoutParams)
            }
            // The view shows a house promo until a network ad fills it.
            populateDefaultAdView(this, nextDefaultAd())
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    com.google.android.gms.ads.d_2.e.a(activity2))
        }

        adView = view

        return view
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    fun scheduleNewAd() {
        AppLogger.warn("ads: native scheduleNewAd")
        // Removing first keeps at most one reload pending, so each loaded ad restarts the 30000 ms
        // (30 s) countdown instead of stacking reloads.
        App.handler.removeCallbacks(runnableLoadNewBanner)
        App.handler.postDelayed(runnableLoadNewBanner, reloadDelayMs)
    }
}
