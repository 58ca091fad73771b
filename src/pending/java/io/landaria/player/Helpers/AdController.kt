/*
 * Manages ads for a main activity: a rotating in-house placeholder banner, a network banner loaded
 * over it, and an interstitial shown at most once every seven minutes. initAds starts the ads SDK,
 * shows a placeholder and fetches a cached monetization config. Its success or error consumer
 * picks the network name and, when ads are allowed, creates the interstitial provider and banner
 * loader. The loader's callbacks swap the container between the network banner and placeholders.
 * Lifecycle events pause, resume and release the loader and save the placeholder rotation index,
 * which destroyAds also saves before it stops observing.
 */
package io.landaria.player.Helpers

import android.app.Activity
import android.arch.lifecycle.GenericLifecycleObserver
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.view.LayoutInflater
import android.view.View

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.Apis.ApiUtils
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.ApiResponse
import io.landaria.player.Apis.models.MonetizationConfig
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.analytics.events.AdEvent
import io.landaria.player.Helpers.analytics.events.AdPlacement
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.AdUtils
import io.landaria.player.Utils.Utils
import io.landaria.player.Utils.applyLifecycle

import java.util.LinkedList
import java.util.Random

class AdController(val activity: MainActivity) : GenericLifecycleObserver {

    /**
     * Placeholder layout ids with zero entries removed; obtainAdView cycles through them by
     * layoutIndex.
     */
    private val bannerLayoutIds: List<Int>
    /**
     * Inflated placeholders, never more than one per layout; once full, views are taken from the
     * head and appended again, so they are reused in turn.
     */
    private val adViewPool = LinkedList<View>()
    var adView: View? = null
    private var adProvider: AdProvider? = null
    private var adLoader: AdLoader? = null
    val hasAdView: Boolean
        get() = adView != null
    /**
     * True only while no network banner height is recorded and a placeholder exists; ON_START then
     * rotates the placeholder.
     */
    private val hasPooledAdView: Boolean
        get() = loadedAdHeight == 0 && adViewPool.isNotEmpty()

    // Height reported by the loaded ad, 0 while none is shown
    private var loadedAdHeight: Int = 0
    val adHeight: Int
        get() = if (loadedAdHeight == 0) adSizeHeight else loadedAdHeight
    /**
     * Restored from preferences so the rotation carries on across activity instances; saved on
     * ON_DESTROY and in destroyAds.
     */
    private var layoutIndex = App.preferences.getInt("default_banner_last_index", 0)

    private val adSizeHeight: Int
        get() = adSize.a(activity)

    val adSize: AdSize
        get() {
            if (Utils.useSmartBanner()) return AdSize.SMART_BANNER
            // Used only when smart banners are off; for example 720 dp is at least 700 but below
            // 850, so AdSize.b is chosen, while 600 dp gives BANNER.
            val height = activity.resources.configuration.screenHeightDp
            return if (height >= 850) AdSize.d else if (height >= 700) AdSize.b else AdSize.BANNER
        }

    private var lastAdShownTime: Long = 0
    var adNetwork: String? = null

    // At least 7 minutes between two interstitials
    private val isRefreshDue: Boolean
        get() = 420000 + lastAdShownTime < System.currentTimeMillis()

    init {
        bannerLayoutIds = Utils.getResourceIds(R.array.banner_list_layout, activity)
                .filter { it != 0 }
        // Registers onStateChanged for this activity's lifecycle events.
        activity.lifecycle.addObserver(this)
    }

    private fun swapAdView() {
        // With no view yet on screen, a banner AdEvent is tracked instead of removing anything.
        adView?.let { activity.adContainer.removeView(it) }
                ?: App.analyticManager.track(AdEvent(AdPlacement.banner(), true, AdEvent.source()))
        adView = obtainAdView()
        activity.addAdView(adView, adSizeHeight)
    }

    private fun obtainAdView(): View {
        val adView: View
        // Inflates until the pool holds one view per layout: with three layouts, calls one to
        // three inflate indices 0, 1 and 2, the index wraps to 0, and the fourth call polls the
        // first view.
        if (adViewPool.size < bannerLayoutIds.size) {
            val layoutId = bannerLayoutIds[layoutIndex++]
            if (layoutIndex >= bannerLayoutIds.size) {
                layoutIndex = 0
            }

            adView = LayoutInflater.from(activity).inflate(layoutId, null, false)
            // The click target is chosen by the inflated root view's id.
            val cls = when (adView.id) {
                R.id.bannerStore -> StoreActivity::class.java
                else -> BuyActivity::class.java
            }
            adView.setOnClickListener(BannerClickListener(this, cls))
        } else {
            adView = adViewPool.poll()
        }
        adViewPool.addLast(adView)
        return adView
    }

    private fun createAdProvider() {
        // No provider is created while the ads-enabled-since preference is still 0.
        if (App.preferences.getLong(MainActivity.prefKeyAdsEnabledSince, 0) == 0L) return

        // Compared in lower case; any other name, including null, gives AdMob.
        adProvider = when (adNetwork?.toLowerCase()) {
            "mopub" -> MoPubProvider(activity)
            else -> AdMobProvider(activity)
        }
    }

    private fun initAdView() {
        // An existing loader is reused, reloading only when idle and when its banner is not the
        // one on screen; a second loader is never created.
        if (adLoader != null) {
            if (!adLoader!!.isLoading) {
                if (adLoader!!.bannerView != adView) {
                    adLoader!!.load()
                }
            }
            return
        }

        // Clears the recorded height so adHeight falls back to the ad size; a failed network
        // banner on screen is removed and replaced by a placeholder, while a placeholder already
        // on screen is left alone.
        fun onAdFailedToLoad() {
            if (activity.isActivityDestroyed) return
            loadedAdHeight = 0
            if (adView == adLoader?.bannerView) {
                activity.adContainer.removeView(adView)
            } else if (adView != null) return
            swapAdView()
        }

        // Records the height even after the activity is destroyed, then replaces any placeholder
        // with the loader's banner, adding it only if it has no parent yet.
        fun onAdLoaded(adHeight: Int) {
            loadedAdHeight = adHeight
            if (activity.isActivityDestroyed) return
            App.analyticManager.track(AdEvent(AdPlacement.banner(), false, AdEvent.source()))
            if (adView != null) {
                if (adView === adLoader?.bannerView) return
                activity.adContainer.removeView(adView)
            }
            adView = adLoader?.bannerView
            if (adLoader?.bannerView?.parent == null) {
                activity.addAdView(adView, adHeight)
            }
        }
        val loader = when (adNetwork?.toLowerCase()) {
            "mopub" -> MoPubLoader(::onAdFailedToLoad, ::onAdLoaded)
            else -> AdMobLoader(::onAdFailedToLoad, ::onAdLoaded)
        }
        // Stored before load so the callbacks, which compare against adLoader, can see it.
        adLoader = loader
        loader.attach(activity)
        loader.load()
    }

    /**
     * Destroys and clears both ad objects; the view in the container is left in place.
     */
    private fun releaseAds() {
        adProvider?.let { it.destroy() }
        adProvider = null
        adLoader?.let { it.destroy() }
        adLoader = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            adLoader?.resume()
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            adLoader?.pause()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            releaseAds()
            App.preferences.edit().putInt("default_banner_last_index", layoutIndex).apply()
        } else if (event == Lifecycle.Event.ON_START) {
            if (hasPooledAdView) {
                swapAdView()
            }
        }
    }

    /**
     * Reads the provider when it runs, so if releaseAds clears it before the delay ends, nothing
     * is shown.
     */
    private class ShowAdRunnable(private val controller: AdController): Runnable {
        override fun run() {
            controller.adProvider?.run { show() }
        }
    }

    /**
     * Returns true once the interstitial is shown or scheduled, which needs a locked license, a
     * loaded provider and an elapsed gap. The time is recorded when the show is scheduled, not
     * when it is displayed.
     */
    fun checkShowAdsWithDelay(delay: Int): Boolean {
        Logger.log("banner: checkShowAdsWithDelay delay = $delay")
        adProvider?.let { provider ->
            if (App.license.current() === ResolvedLicense.Locked &&
                    provider.isLoaded && isRefreshDue) {
                if (delay != 0) {
                    App.handler.postDelayed(ShowAdRunnable(this), delay.toLong())
                } else {
                    provider.show()
                }
                lastAdShownTime = System.currentTimeMillis()
                App.preferences.edit().putLong(MainActivity.prefKeyLastInterstitialTime, lastAdShownTime).apply()
                return true
            }
        }
        return false
    }

    private class BannerClickListener(
            private val controller: AdController,
            private val activityClass: Class<out Activity>
    ): View.OnClickListener {
        override fun onClick(view: View?) {
            controller.activity.activityStarter.start(
                    controller.activity, AdEvent.source(), activityClass)
        }
    }

    fun initAds() {
        MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000")
        Logger.log("banner: initAds!")
        // Restored so the seven-minute gap also holds across launches.
        lastAdShownTime = App.preferences.getLong(MainActivity.prefKeyLastInterstitialTime, 0)
        swapAdView()

        // The config is cached under "monetization_object", unwrapped by ResponseMapper, and the
        // subscription ends at activity DESTROY.
        ApiUtils.cached(LandariaApi.staticApi.getMonetization()
                .map(ResponseMapper),
                "monetization_object",
                ApiUtils.defaultCachePolicy(),
                ApiUtils.defaultCacheTime(),
                LandariaApi.moshi.adapter(MonetizationConfig::class.java))
                .applyLifecycle(activity.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(ConfigSuccessConsumer(this), ConfigErrorConsumer(this))
    }

    private object ResponseMapper : Function<ApiResponse<MonetizationConfig>, MonetizationConfig> {
        override fun apply(response: ApiResponse<MonetizationConfig>): MonetizationConfig = response.data
    }

    private class ConfigSuccessConsumer(private val controller: AdController) : Consumer<MonetizationConfig> {
        override fun accept(t: MonetizationConfig) {
            // An empty list gives admob and a single entry is used directly; with several entries
            // each has an equal chance, for example one half each with two.
            controller.adNetwork = when {
                t.adNetworks.isEmpty() -> "admob"
                t.adNetworks.size == 1 -> t.adNetworks[0]
                else -> t.adNetworks[Random().nextInt(t.adNetworks.size)]
            }
            if (AdUtils.canShowAds()) {
                controller.createAdProvider()
                controller.initAdView()
            }
        }
    }

    private class ConfigErrorConsumer(private val controller: AdController) : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // Any failure to get the config falls back to AdMob with the same setup path as
            // success.
            controller.adNetwork = "admob"
            if (AdUtils.canShowAds()) {
                controller.createAdProvider()
                controller.initAdView()
            }
        }
    }

    /**
     * Reloads the banner only when a view is already on screen, and recreates the provider only if
     * it is missing.
     */
    fun refreshAds() {
        if (AdUtils.canShowAds()) {
            if (hasAdView) {
                initAdView()
            }
            if (adProvider == null) {
                createAdProvider()
            }
        }
    }

    /**
     * Saves the rotation index first, then releases the ads, removes the view, and stops observing
     * so later lifecycle events no longer reach this controller.
     */
    fun destroyAds() {
        App.preferences.edit().putInt("default_banner_last_index", layoutIndex).apply()
        releaseAds()
        adView?.let {
            activity.adContainer.removeView(it)
            adView = null
        }
        activity.lifecycle.removeObserver(this)
    }

    companion object
}
